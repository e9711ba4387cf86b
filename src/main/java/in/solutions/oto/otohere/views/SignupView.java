/*
 * Registers the user's phone number. Typing ten characters saves the number to State.userStatus
 * and asks OTPService to send an OTP; a successful send opens OTPVerifyActivity for a result under
 * request code 5. That result is turned into the verification callbacks: success marks the user
 * verified and moves to BookingScreen, failure empties the field. On start, an unverified user's
 * saved phone is put back only if an SMS from OTPService.SMSID exists; otherwise it is cleared.
 */
package in.solutions.oto.otohere.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.Services.OTPService;
import in.solutions.oto.otohere.utils.SMSUtil;

import java.util.regex.Pattern;

public class SignupView extends AppCompatActivity implements OTPService.PhoneNumberVerificationProcess {

    private TextView terms;
    private View _phoneNumber,_status;
    private OTPService otpService;
    private String OTPStatusMessage;

    Pattern pattern = Pattern.compile("(\\d{4})");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);
        // If OTPService cannot be built, the error is only printed and otpService stays null.
        try {
            otpService = new OTPService(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        getViews();
    }


    private void openTerms() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.rideapp.example/terms_client.html"));
        startActivity(i);
    }

    private void getViews() {
        _phoneNumber = findViewById(R.id.phone_number);
        _status = findViewById(R.id.verifyStatus);
        terms = findViewById(R.id.terms);
        terms.setOnClickListener((l) -> openTerms());
        ((EditText)_phoneNumber).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on the tenth character only while the field is enabled. Disabling it at
                // once blocks a repeat send from further edits, and enableLater turns it back on
                // after 5000 ms.
                if(s.length() == 10 && _phoneNumber.isEnabled()){
                    _phoneNumber.setEnabled(false);
                    enableLater(5000,_phoneNumber);

                    State.userStatus.phone = s.toString();
                    State.userStatus.save();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_phoneNumber.getWindowToken(), 0);

                    _status.setVisibility(View.VISIBLE);

                    otpService.SendOTP(State.userStatus.phone);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        if(!State.userStatus.isVerifiedOTP) {
            // If there is a prior SMS, the saved phone is put back in the field. That setText runs
            // the watcher above, so a ten-character number sends the OTP again.
            String lastMessage = SMSUtil.getLastMessageFrom(this, OTPService.SMSID);

            if (!lastMessage.equals("")) {

                if(!State.userStatus.phone.equals(""))
                    ((EditText)_phoneNumber).setText(State.userStatus.phone);

            } else {
                State.userStatus.phone = "";
                State.userStatus.save();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code from onOTPSendSuccess. A result other than RESULT_OK is ignored
        // and leaves the field as it is.
        if(requestCode == 5){
            if(resultCode == Activity.RESULT_OK){
                boolean success = data.getBooleanExtra("success",false);
                if(success){
                    onPhoneVerificationSuccess();
                }else{
                    onPhoneVerificationError();
                }
            }
        }
    }

    /**
     * Sleeps on a new thread, then re-enables the view on the UI thread if it is still disabled.
     * An interrupt only shortens the wait.
     */
    private void enableLater(long time, View view) {
        new Thread(()->{
            try {
                Thread.sleep(time);
            } catch (InterruptedException e){
                // the view is re-enabled below either way
            } finally {
                if(!view.isEnabled())
                    runOnUiThread(()->view.setEnabled(true));
            }
        }).start();
    }
    /**
     * Saves the verified flag off the UI thread. BookingScreen opens and this screen finishes from
     * finally, even if the save throws.
     */
    private void next() {
        new Thread(() -> {
            try {
                State.userStatus.isVerifiedOTP = true;
                State.userStatus.save();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SignupView.this, BookingScreen.class));
                        SignupView.this.finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onOTPSendSuccess(boolean isOldOTP) {
        Intent intent = new Intent(this,OTPVerifyActivity.class);
        intent.putExtra("oldOTP",isOldOTP);
        startActivityForResult(intent,5);
    }

    @Override
    public void onOTPSendError() {
        _status.setVisibility(View.INVISIBLE);
        ((EditText)_phoneNumber).setTextColor(getResources().getColor(R.color.error));
        showMessage(_status,"Error: Registering the number.");
    }

    @Override
    public void onPhoneVerificationSuccess() {
        State.userStatus.isVerifiedOTP = true;
        State.userStatus.save();
        _phoneNumber.setEnabled(true);
        next();
    }

    @Override
    public void onPhoneVerificationError() {
        // Clears the verified flag and re-enables and empties the field for a new number. The
        // emptied text has length 0, so the watcher sends nothing.
        State.userStatus.isVerifiedOTP = false;
        State.userStatus.save();
        _phoneNumber.setEnabled(true);
        _status.setVisibility(View.INVISIBLE);
        ((EditText)_phoneNumber).setText("");
        showMessage(_status,"Unable to verify device, Try again");
    }

    private void showMessage(View view, String msg){
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).setAction("Action",null).show();
    }
}
