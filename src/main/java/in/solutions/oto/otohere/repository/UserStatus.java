/*
 * Local record of OTP verification per phone. It defaults to unverified, verifiedOTP "-1" and
 * currentPromocode "none".
 */
package in.solutions.oto.otohere.repository;

import com.orm.SugarRecord;

public class UserStatus extends SugarRecord {
    public String phone = "";
    public boolean isVerifiedOTP = false;
    public String verifiedOTP = "-1";
    public String currentPromocode = "none";

    /**
     * Sugar ORM builds records through this empty constructor, which keeps the defaults.
     */
    public UserStatus() {

    }

    public UserStatus(String phone, boolean isVerifiedOTP) {
        this.phone = phone;
        this.isVerifiedOTP = isVerifiedOTP;
    }
}
