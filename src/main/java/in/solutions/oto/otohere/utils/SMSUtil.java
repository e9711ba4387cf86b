package in.solutions.oto.otohere.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;

import in.solutions.oto.otohere.views.SMSListener;

/**
 * Reads, watches and deletes the SMS of one sender through the "sms" content provider and the
 * SMS_RECEIVED broadcast.
 */
public class SMSUtil {

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * The context of the last call, kept for deleteAllMessageFrom.
     */
    private static Context appContext;

    /**
     * The body of the newest inbox SMS from the sender, or "" when there is none or the inbox
     * can't be read.
     */
    public static String getLastMessageFrom(Context context, String sender) {
        appContext = context.getApplicationContext();
        try (Cursor cursor = appContext.getContentResolver().query(Uri.withAppendedPath(SMS_URI, "inbox"),
                new String[]{"body"}, "address = ?", new String[]{sender}, "date DESC")) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hands the body of the next SMS from the sender to the listener, then stops listening.
     */
    public static void registerForNextMessage(Context context, SMSListener listener, String sender) {
        appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
                if (pdus == null) return;
                StringBuilder body = new StringBuilder();
                String from = null;
                for (Object pdu : pdus) {
                    SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"));
                    if (message == null) continue;
                    from = message.getOriginatingAddress();
                    body.append(message.getMessageBody());
                }
                if (sender.equals(from)) {
                    appContext.unregisterReceiver(this);
                    listener.smsReceived(body.toString());
                }
            }
        }, new IntentFilter(SMS_RECEIVED));
    }

    public static void deleteAllMessageFrom(String sender) {
        if (appContext == null) return;
        try {
            appContext.getContentResolver().delete(SMS_URI, "address = ?", new String[]{sender});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
