/*
 * User profile: two id strings, a PhoneNumber, email, full name and an active flag.
 */
package in.solutions.oto.otohere.entity;

public class User {
    public String user_id;
    public String id;
    public PhoneNumber phone;
    public String user_email;
    public String full_name;
    public boolean isActive;
}
