/*
 * Robolectric tests of phone signup. SignupView takes a number and opens OTPVerifyActivity for a
 * result with request code 5; that result decides whether BookingScreen opens. The server issues
 * the code, and otpSentTo reads it back. SmsInbox answers the "sms" authority, so the app's lookup
 * and deletion of an OTP already in the inbox can be checked. deliverPdu and receiveSms build a
 * raw SMS_RECEIVED broadcast to test SMSUtil's next-message listener.
 */
package in.solutions.oto.otohere.views;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.orm.SugarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import in.solutions.oto.otohere.AppTestBase;
import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.Services.OTPService;
import in.solutions.oto.otohere.repository.UserStatus;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.utils.SMSUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppTestBase {

    /** The phone's SMS inbox: the "sms" provider, holding address and body, newest last. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Each entry is {address, body}, appended in arrival order.
         */
        final List<String[]> messages = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns a single "body" column, newest first. It matches the sender in args[0] and
            // ignores the selection text, so callers must pass the sender as the first argument.
            MatrixCursor cursor = new MatrixCursor(new String[]{"body"});
            for (int i = messages.size() - 1; i >= 0; i--)
                if (messages.get(i)[0].equals(args[0])) cursor.addRow(new Object[]{messages.get(i)[1]});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = messages.size();
            // Removes every message from the sender in args[0] and returns how many went.
            messages.removeIf(m -> m[0].equals(args[0]));
            return before - messages.size();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private SignupView signup() {
        return start(SignupView.class, new Intent(app, SignupView.class));
    }

    private ShadowActivity.IntentForResult otpScreenOpened(SignupView signup) {
        nextStarted(OTPVerifyActivity.class);
        ShadowActivity.IntentForResult forResult = shadowOf(signup).getNextStartedActivityForResult();
        // Checks that the OTP screen was opened for a result under request code 5.
        assertEquals(5, forResult.requestCode);
        return forResult;
    }

    private void typeAndVerify(OTPVerifyActivity otp, String text) {
        ((EditText) otp.findViewById(R.id.otp_verify_text)).setText(text);
        otp.findViewById(R.id.verify_otp_btn).performClick();
    }

    @Test
    public void signUpWithTheServersCodeOpensBooking() {
        SignupView signup = signup();
        ((EditText) signup.findViewById(R.id.phone_number)).setText(PHONE);
        // Typing the number alone stores it, shows the verify status and opens the OTP screen; no
        // button is pressed.
        assertEquals(PHONE, State.userStatus.phone);
        assertEquals(View.VISIBLE, signup.findViewById(R.id.verifyStatus).getVisibility());
        ShadowActivity.IntentForResult forResult = otpScreenOpened(signup);

        OTPVerifyActivity otp = start(OTPVerifyActivity.class, forResult.intent);
        assertEquals("+91 " + PHONE, ((TextView) otp.findViewById(R.id.phone_text)).getText().toString());
        typeAndVerify(otp, otpSentTo(PHONE));
        waitFor(otp::isFinishing);
        assertTrue(shadowOf(otp).getResultIntent().getBooleanExtra("success", false));

        // The OTP screen's result is handed back to signup by hand, because the two screens were
        // started separately.
        shadowOf(signup).receiveResult(forResult.intent, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
        nextStarted(BookingScreen.class);
        waitFor(signup::isFinishing);
        // The verified flag is persisted in the UserStatus table, not only held in State.
        assertTrue(SugarRecord.listAll(UserStatus.class).get(0).isVerifiedOTP);
    }

    @Test
    public void wrongCodeOrNoCodeIsRefusedAndBackReportsFailure() {
        SignupView signup = signup();
        ((EditText) signup.findViewById(R.id.phone_number)).setText(PHONE);
        ShadowActivity.IntentForResult forResult = otpScreenOpened(signup);
        OTPVerifyActivity otp = start(OTPVerifyActivity.class, forResult.intent);

        typeAndVerify(otp, "no code");
        waitFor(() -> "Invalid OTP".equals(snackbarText(otp)));
        // Builds a wrong code: the server's code plus one, wrapped at 10000 and padded to four
        // digits, e.g. "0420" becomes "0421" and "9999" becomes "0000".
        String wrong = String.format("%04d", (Integer.parseInt(otpSentTo(PHONE)) + 1) % 10000);
        typeAndVerify(otp, wrong);
        waitFor(() -> "Unable to verify Invalid OTP".equals(snackbarText(otp)));
        // After a refused code, the field is emptied for another try.
        assertEquals("", ((EditText) otp.findViewById(R.id.otp_verify_text)).getText().toString());

        // Back reports success false; signup then stays unverified and clears the number field.
        otp.onBackPressed();
        assertFalse(shadowOf(otp).getResultIntent().getBooleanExtra("success", true));
        shadowOf(signup).receiveResult(forResult.intent, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
        assertFalse(State.userStatus.isVerifiedOTP);
        assertEquals("", ((EditText) signup.findViewById(R.id.phone_number)).getText().toString());
    }

    @Test
    public void sendRefusedByTheServerShowsTheError() {
        SignupView signup = signup();
        EditText phone = signup.findViewById(R.id.phone_number);
        // The server refuses this number, so the field turns to the error colour and no OTP screen
        // opens.
        phone.setText("1234567890");
        waitFor(() -> "Error: Registering the number.".equals(snackbarText(signup)));
        assertEquals(app.getResources().getColor(R.color.error), phone.getCurrentTextColor());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void termsLinkOpensTheBrowser() {
        SignupView signup = signup();
        signup.findViewById(R.id.terms).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
    }

    @Test
    public void otpAlreadyInTheInboxIsUsedWithoutANewRequestThenDeleted() throws Exception {
        // Asks the server for a code first, so the code placed in the inbox is the one the server
        // holds.
        NetworkTools.downloadUrl(NetworkTools.API_URL + "api/sendOtp/" + NetworkTools.base64String(PHONE));
        String code = otpSentTo(PHONE);
        // create("sms") registers the provider under that authority, so the app's queries reach
        // it.
        SmsInbox inbox = Robolectric.buildContentProvider(SmsInbox.class).create("sms").get();
        inbox.messages.add(new String[]{OTPService.SMSID, "Your OTP is " + code + "."});
        State.userStatus.phone = PHONE;

        SignupView signup = signup();
        ShadowActivity.IntentForResult forResult = otpScreenOpened(signup);
        // Signup finds the inbox code and passes oldOTP, and the server's code is unchanged, so no
        // new one was requested.
        assertTrue(forResult.intent.getBooleanExtra("oldOTP", false));
        assertEquals(code, otpSentTo(PHONE));
        OTPVerifyActivity otp = start(OTPVerifyActivity.class, forResult.intent);
        assertEquals("OTP already sent, Check Inbox.", snackbarText(otp));

        // Typing the code with extra digits still succeeds. Afterwards the inbox message from the
        // OTP sender is deleted.
        typeAndVerify(otp, code + "99");
        waitFor(otp::isFinishing);
        assertTrue(shadowOf(otp).getResultIntent().getBooleanExtra("success", false));
        waitFor(inbox.messages::isEmpty);
    }

    @Test
    public void inboxCodeAlreadyVerifiedAsksForANewOne() {
        SmsInbox inbox = Robolectric.buildContentProvider(SmsInbox.class).create("sms").get();
        inbox.messages.add(new String[]{OTPService.SMSID, "Your OTP is 4321."});
        State.userStatus.phone = PHONE;
        // The inbox code equals the user's verifiedOTP, so it is treated as used: oldOTP is false
        // and a new code is requested.
        State.userStatus.verifiedOTP = "4321";

        ShadowActivity.IntentForResult forResult = otpScreenOpened(signup());
        assertFalse(forResult.intent.getBooleanExtra("oldOTP", true));
        assertTrue(otpSentTo(PHONE) != null);
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, in the 7-bit alphabet. */
    private static byte[] deliverPdu(String sender, String body) throws Exception {
        // The packed output's first byte is its septet count, so the address is copied without it.
        // Its length field counts semi-octets: "AD-OFFERS" packs to 8 bytes plus the count, giving
        // 16.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender), text = GsmAlphabet.stringToGsm7BitPacked(body);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, (byte) ((address.length - 1) * 2), (byte) 0xD0}, 0, 4);
        pdu.write(address, 1, address.length - 1);
        pdu.write(new byte[]{0x00, 0x00, 0x62, 0x21, 0x71, 0x41, 0x25, 0x00, 0x00}, 0, 9);
        // The body keeps its leading septet count, which serves as the user data length.
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    private void receiveSms(String sender, String body) throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(sender, body)}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Idling lets registered receivers handle the broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextSmsFromTheSenderReachesTheListenerOnce() throws Exception {
        List<String> received = new ArrayList<>();
        // Listens for the next message from the OTP sender. The advert is ignored, and only the
        // first OTP message reaches the list, so the second finds no listener.
        SMSUtil.registerForNextMessage(app, received::add, OTPService.SMSID);
        receiveSms("AD-OFFERS", "Sale 2345");
        receiveSms(OTPService.SMSID, "Your OTP is 6789.");
        receiveSms(OTPService.SMSID, "Your OTP is 1111.");
        assertEquals(Collections.singletonList("Your OTP is 6789."), received);
    }
}
