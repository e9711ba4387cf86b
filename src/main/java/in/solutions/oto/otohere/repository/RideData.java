/*
 * Ride record stored through SugarRecord. create fills it from a Driver and returns this, leaving
 * the endpoints empty, approx and otp as dash placeholders, and status 0.
 */
package in.solutions.oto.otohere.repository;

import com.orm.SugarRecord;

import in.solutions.oto.otohere.entity.Driver;

public class RideData extends SugarRecord {
    public String _from;
    public String _to;
    public String driver_name;
    public String call;
    public String car_type;
    public String car_number;
    public int raiting_desc;
    public String approx;
    public String otp;
    public int status;
    public int rides;

    public RideData create(Driver driver) {
        _from = "";
        _to = "";
        call = String.valueOf(driver.phone.number);
        // Takes the text between the first and second '#', so "a#b#c" gives "b". A name with no
        // '#' throws ArrayIndexOutOfBoundsException. The driver's phone and vehicle must be
        // non-null.
        driver_name = driver.full_name.split("#")[1];
        car_type = driver.vehicle.model;
        car_number = driver.vehicle.number_plate;
        raiting_desc = driver.vehicle.rating;
        approx = "---";
        otp = "----";
        status = 0;
        rides = driver.vehicle.rides;

        return this;
    }
}
