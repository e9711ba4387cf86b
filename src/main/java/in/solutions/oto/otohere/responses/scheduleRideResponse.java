/*
 * Same fields and defaults as ScheduleRide plus an extra id string: status "0" and type "AUTO". It
 * carries no persistence or toString.
 */
package in.solutions.oto.otohere.responses;

public class scheduleRideResponse {
    public String id;
    public String _id;
    public String r_from;
    public String r_to;
    public String price;
    public String distance;
    public String time_zone;
    public String origin;
    public String destination;
    public String ride_time;
    public String status = "0";
    public String ride_date;
    public String driver_contact;
    public String user_contact;
    public String type = "AUTO";
    public String ride_update_time;
}
