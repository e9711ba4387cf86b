/*
 * Holds app-wide static state that screens and services share. A static initializer fills it from
 * the Sugar ORM database the first time the class is used: it takes the first stored RideData and
 * UserStatus, or creates new ones when none are stored, and loads every stored ScheduleRide into a
 * list. The nested filter class holds the current filter choices.
 */
package in.solutions.oto.otohere.ResourceConfigurations.Configuration;

import com.orm.SugarRecord;

import in.solutions.oto.otohere.entity.Vehicle;
import in.solutions.oto.otohere.repository.RideData;
import in.solutions.oto.otohere.repository.ScheduleRide;
import in.solutions.oto.otohere.repository.UserStatus;
import in.solutions.oto.otohere.views.OnGoingRide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class State {

    public static OnGoingRide.rideEvent rideEvent;
    public static Vehicle.CarType selected_type = Vehicle.CarType.CAR;
    public static RideData rideData;
    public static UserStatus userStatus;
    public static List<ScheduleRide> ScheduleRides;

    public static String toLocationLatLang;
    public static String fromLocationLatLang;

    static {

        ScheduleRides = new ArrayList<>();
        // Only the first stored record is used; any others are ignored.
        Iterator<RideData> rideDataIterator = SugarRecord.findAll(RideData.class);

        if (!rideDataIterator.hasNext()) {
            rideData = new RideData();

        } else
            rideData = rideDataIterator.next();

        Iterator<UserStatus> userStatusIterator = SugarRecord.findAll(UserStatus.class);

        if (!userStatusIterator.hasNext()) {
            userStatus = new UserStatus();

        } else
            userStatus = userStatusIterator.next();

        // Every stored scheduled ride is loaded into memory; later updates change these objects in
        // place.
        Iterator<ScheduleRide> scheduleRideIterator = SugarRecord.findAll(ScheduleRide.class);

        while (scheduleRideIterator.hasNext()) {
            ScheduleRides.add(scheduleRideIterator.next());
        }

    }


    /**
     * Both lists start with "All" as their only entry.
     */
    public static class filter {
        public static String max_price;
        public static ArrayList<String> facilities = new ArrayList<String>();
        public static ArrayList<String> type = new ArrayList<String>();

        static {
            facilities.add("All");
            type.add("All");
        }
    }
}
