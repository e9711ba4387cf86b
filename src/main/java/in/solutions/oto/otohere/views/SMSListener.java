/*
 * Callback that takes message text; OTPVerifyActivity implements it and pulls a four-digit code
 * from that text.
 */
package in.solutions.oto.otohere.views;

public interface SMSListener
{
    public void smsReceived(String txt);

}
