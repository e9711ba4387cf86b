/*
 * Integer codes for promo code states. Each constant is distinct, running from -1 for error to 5
 * for removed.
 */
package in.solutions.oto.otohere.entity;

public class PromocodeStatus {
    public static final Integer error = -1;
    public static final Integer expired = 0;
    public static final Integer used = 1;
    public static final Integer available = 2;
    public static final Integer notavailable = 3;
    public static final Integer applied = 4;
    public static final Integer removed = 5;

}
