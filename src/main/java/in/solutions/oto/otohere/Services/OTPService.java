/*
 * Sends and checks phone-number OTPs for a screen that implements the callback interface. SendOTP
 * checks that the number has only digits, then on a worker thread reads the last SMS from the
 * fixed sender. If no message is found, or it holds the OTP already verified, it asks the server
 * for a new code. Otherwise it passes that message on as already received. VerifyOTP checks a code
 * with the server and, on success, stores it in State.userStatus and deletes that sender's
 * messages. Most results are posted to the main looper.
 */
package in.solutions.oto.otohere.Services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.responses.otpSuccessResponse;
import in.solutions.oto.otohere.responses.successResponse;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.utils.SMSUtil;
import in.solutions.oto.otohere.views.SMSListener;

public class OTPService {

    public static final String SMSID = "IM-REGOTO";

    private Context context;
    private PhoneNumberVerificationProcess callback;
    private SMSListener smsListener = null;
    Handler handler;

    /**
     * The context must implement PhoneNumberVerificationProcess, or an exception is thrown.
     * SMSListener is optional and enables automatic SMS pickup.
     */
    public OTPService(Context context) throws Exception {

        this.context = context;
        if (context instanceof PhoneNumberVerificationProcess)
            this.callback = (PhoneNumberVerificationProcess) context;

        else throw new Exception("PhoneNumberVerificationProcess Interface is not implemented");

        if (context instanceof SMSListener)
            this.smsListener = (SMSListener) context;

        handler = new Handler(Looper.getMainLooper());
    }

    public void SendOTP(final String phone) {

        // Numbers with a plus sign, spaces or dashes fail this check. For example, "98765 43210"
        // is rejected before any network call.
        if (TextUtils.isEmpty(phone) || !verifyPhoneNumber(phone)) {
            handler.post(() -> callback.onOTPSendError());
            return;
        }

        new Thread(() -> {
            try {
                String otp = SMSUtil.getLastMessageFrom(context, SMSID);
                // A blank last message, or one holding the OTP already verified, counts as stale,
                // so a new code is requested.
                if (otp.equals("") || otp.contains(State.userStatus.verifiedOTP))
                {
                    // The phone number is base64-encoded in the request path.
                    otpSuccessResponse otpResponse = NetworkTools.DownloadJSON(null,"api/sendOtp/"+NetworkTools.base64String(phone),otpSuccessResponse.class);
                    OtpResponse(otpResponse);
                    // The listener is registered for the next message only when the server reports
                    // that the OTP was sent.
                    if(otpResponse.otp_status) {
                        if (smsListener != null)
                            SMSUtil.registerForNextMessage(context, smsListener, SMSID);
                    }
                }
                else {
                    // This path calls the listener or the callback directly on the worker thread
                    // rather than through handler.
                    if (smsListener != null)
                        smsListener.smsReceived(otp);
                    else
                        callback.onOTPSendSuccess(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> callback.onOTPSendError());
            }
        }).start();
    }
    private void OtpResponse(otpSuccessResponse response) {
        if (response.otp_status) {
            handler.post(() -> {
                callback.onOTPSendSuccess(false);
            });
        } else {
            handler.post(() -> {
                callback.onOTPSendError();
            });
        }
    }

    private boolean verifyPhoneNumber(String phone) {
        // The pattern needs at least one character, and every character must be an ASCII digit.
        return phone.matches("^[0-9]+$");
    }

    public void VerifyOTP(final String otp,final String phone) {

        // An empty code returns at once and no callback runs.
        if (TextUtils.isEmpty(otp)) {
            return;
        }

        new Thread(() -> {

            try {

                // Unlike SendOTP, this request puts the phone number and the code into the path as
                // they are, without encoding.
                successResponse response = NetworkTools.DownloadJSON(null, "api/verifyOtp/" + phone + "/" + otp, successResponse.class);

                if(response.status){
                    // The code is set on the shared in-memory userStatus. SendOTP later uses it to
                    // tell a stale SMS from a new one.
                    State.userStatus.verifiedOTP = otp;
                }
                verifyOtpResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> callback.onPhoneVerificationError());
            }
        }).start();
    }
    private void verifyOtpResponse(successResponse response) {
        if (response.status) {
            handler.post(() -> {
                callback.onPhoneVerificationSuccess();
            });
            // Deletion runs on the worker thread after the success callback has been posted.
            SMSUtil.deleteAllMessageFrom(SMSID);
        } else {
            handler.post(() -> {
                callback.onPhoneVerificationError();
            });
        }
    }

    public interface PhoneNumberVerificationProcess {
        /**
         * pre_received is true when an SMS already on the device was used and no new code was
         * requested.
         */
        void onOTPSendSuccess(boolean pre_received);

        void onOTPSendError();

        void onPhoneVerificationSuccess();

        void onPhoneVerificationError();
    }


}
