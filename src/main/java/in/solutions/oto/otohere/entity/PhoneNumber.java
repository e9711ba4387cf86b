/*
 * Phone number held as a long, with country_id defaulting to 91.
 */
package in.solutions.oto.otohere.entity;

public class PhoneNumber {
    public long number;
    int country_id = 91;
}
