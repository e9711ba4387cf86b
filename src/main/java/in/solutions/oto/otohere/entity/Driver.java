/*
 * A User who drives, adding vehicle, license, and approx defaulting empty.
 */
package in.solutions.oto.otohere.entity;

public class Driver extends User {
    public Vehicle vehicle;
    public String license;
    public String approx = "";
}
