/*
 * Verifies the user's phone with a four-digit code. The code arrives in one of two ways:
 * smsReceived is called with a message's text, or the verify button passes the typed text through
 * that same method. Either way, the first four consecutive digits go to OTPService together with
 * the stored phone number. OTPService answers through the PhoneNumberVerificationProcess
 * callbacks. On success the screen returns an intent with "success" true and finishes. On failure
 * it clears the field and hides the progress overlay. Back also returns RESULT_OK, with "success"
 * false, so callers must read the extra rather than the result code.
 */
package in.solutions.oto.otohere.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.Services.OTPService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTPVerifyActivity extends AppCompatActivity implements OTPService.PhoneNumberVerificationProcess,SMSListener {

    EditText otpText;
    TextView phText;
    Button verifyBtn;
    View loading_progress_layout;
    private OTPService otpService;
    /**
     * Matches four digits in a row anywhere in the text, so "code 12345" yields "1234".
     */
    Pattern pattern = Pattern.compile("(\\d{4})");
    boolean oldOTP = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.otp_verify);

        // When the caller sets this extra, a code was sent earlier, so only a reminder is shown.
        oldOTP = getIntent().getBooleanExtra("oldOTP",false);
        loadViews();

        if(oldOTP) {
            showMessage(otpText,"OTP already sent, Check Inbox.");
        }

        try {
            otpService = new OTPService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadViews() {
        phText = findViewById(R.id.phone_text);
        otpText = findViewById(R.id.otp_verify_text);
        verifyBtn = findViewById(R.id.verify_otp_btn);
        loading_progress_layout = findViewById(R.id.loading_progress_layout);
        phText.setText("+91 " + State.userStatus.phone);
        verifyBtn.setOnClickListener(view -> {
            String otp = otpText.getText().toString();
            Matcher matcher = pattern.matcher(otp);
            // The overlay appears after smsReceived has run. It stays until an error callback
            // hides it or success finishes the screen.
            if(matcher.find()) {
                smsReceived(otp);
                loading_progress_layout.setVisibility(View.VISIBLE);
            } else {
                showMessage(otpText, "Invalid OTP");
            }
        });
    }
    @Override
    public void onOTPSendSuccess(boolean isOldOTP) {

    }

    @Override
    public void onPhoneVerificationSuccess() {
        Intent intent = new Intent();
        intent.putExtra("success", true);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    @Override
    public void onPhoneVerificationError() {
        loading_progress_layout.setVisibility(View.GONE);
        otpText.setText("");
        showMessage(otpText, "Unable to verify Invalid OTP");
    }

    @Override
    public void onOTPSendError() {

    }

    @Override
    public void smsReceived(String txt) {
        Matcher matcher = pattern.matcher(txt);
        if(matcher.find()) {
            // The four digits are sent as found, leading zeros included: "0123" stays "0123".
            String otp = matcher.group(1);
            otpService.VerifyOTP(otp, State.userStatus.phone);
        }
    }

    private void showMessage(View view, String msg) {
        Snackbar.make(view,msg,Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    @Override
    public void onBackPressed() {
            // Report a failed verification to the caller instead of leaving silently
            Intent intent = new Intent();
            intent.putExtra("success", false);
            setResult(Activity.RESULT_OK,intent);
            finish();

    }

}
