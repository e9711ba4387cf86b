/*
 * Holds the otp and price strings for starting a ride.
 */
package in.solutions.oto.otohere.entity;

public class RideStartData {
    public String otp;
    public String price;
}
