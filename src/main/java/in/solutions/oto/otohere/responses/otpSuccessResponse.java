/*
 * OTP result: otp_status defaults to false and phone_number to empty.
 */
package in.solutions.oto.otohere.responses;

public class otpSuccessResponse {
    public boolean otp_status = false;
    public String phone_number = "";
}
