/*
 * Ride update with from and to text, float price, and status defaulting to -1.
 */
package in.solutions.oto.otohere.entity;

public class RideUpdates {
    public String r_from;
    public String r_to;

    public int status = -1;
    public float price;
}
