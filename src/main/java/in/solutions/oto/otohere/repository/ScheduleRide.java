/*
 * Scheduled ride stored through SugarRecord, with its fields kept as strings. status defaults to
 * "0" and type to "AUTO".
 */
package in.solutions.oto.otohere.repository;

import com.google.gson.Gson;
import com.orm.SugarRecord;

public class ScheduleRide extends SugarRecord {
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

    /**
     * Builds JSON from this object's fields by Gson reflection, with a new Gson made on each call.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
