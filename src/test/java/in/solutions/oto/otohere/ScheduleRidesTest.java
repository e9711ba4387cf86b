/*
 * Exercises the scheduleRides list against the server from AppTestBase. Rides are created through
 * the same requests booking makes, saved locally and added to State.ScheduleRides. The test then
 * opens the list, reads rows straight from its adapter, changes a ride's status through the driver
 * endpoint, and checks refresh, the call and start buttons, cancel, and the dropping of expired
 * rides.
 */
package in.solutions.oto.otohere;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.repository.ScheduleRide;
import in.solutions.oto.otohere.responses.scheduleRideResponse;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.views.OnGoingRide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRidesTest extends AppTestBase {

    /** An auto ride scheduled and confirmed the way booking does it, minutes from now. */
    private ScheduleRide scheduled(int minutesFromNow) throws Exception {
        // Calendar rolls the date over, so 10 minutes from 23:55 gives the next day's date string
        // with "00:05:00".
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, minutesFromNow);
        verifiedUser();
        ScheduleRide ride = new ScheduleRide();
        ride.user_contact = PHONE;
        ride.r_from = "12.9716,77.5946";
        ride.r_to = "12.9352,77.6245";
        ride.origin = "MG Road";
        ride.destination = "Koramangala";
        ride.ride_date = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(when.getTime());
        ride.ride_time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(when.getTime());
        // A null context is not an Activity, so DownloadJSON shows no loading view. The ride
        // travels base64-encoded in the path, and the answer supplies the id, distance and price
        // that are stored on the ride.
        scheduleRideResponse saved = NetworkTools.DownloadJSON(null, "api/schedule/" + NetworkTools.base64String(ride.toString()), scheduleRideResponse.class);
        ride._id = saved.id;
        ride.distance = saved.distance;
        ride.price = saved.price;
        // Confirms the ride on the server before it is saved locally and listed, so the list sees
        // the same state on the server.
        NetworkTools.DownloadJSON(null, "api/schedule/1/" + ride._id, boolean.class);
        ride.save();
        State.ScheduleRides.add(ride);
        return ride;
    }

    /**
     * The loading layout turns GONE once the list has finished loading; rows read before that
     * would show stale data.
     */
    private scheduleRides open() {
        scheduleRides list = start(scheduleRides.class, new Intent(app, scheduleRides.class));
        waitFor(() -> list.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        return list;
    }

    /** The row the list's adapter shows for the position now. */
    private static View row(scheduleRides list, int position) {
        // A null convertView makes the adapter build a fresh row, so each call shows the data as
        // it is now rather than a row already on screen.
        ListView rides = list.findViewById(R.id.ride_list_schedule);
        return rides.getAdapter().getView(position, null, rides);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptedRideIsConfirmedCallsItsDriverAndStarts() throws Exception {
        scheduled(10);
        scheduleRides list = open();
        View row = row(list, 0);
        assertEquals("MG Road", text(row, R.id.from));
        assertEquals("Koramangala", text(row, R.id.to));
        // Distance and price come from the server's answer to the schedule request, formatted by
        // the row.
        assertEquals("5.2 Km", text(row, R.id.distance));
        assertEquals("77 INR (approx)", text(row, R.id.price));
        assertEquals("pending", text(row, R.id.status));

        // Accepts the ride through the driver endpoint directly; the list learns of this only
        // after the refresh button fetches again.
        NetworkTools.downloadUrl(NetworkTools.API_URL + "api/driver/schedule/1/accept/d4");
        list.findViewById(R.id.refresh_status).performClick();
        waitFor(() -> "confirmed".equals(text(row(list, 0), R.id.status)));
        // Once the ride is confirmed, the cancel button doubles as a call button. It opens the
        // dialer with the driver's number and does not place the call.
        Button call = row(list, 0).findViewById(R.id.cancle);
        assertEquals("Call Driver", call.getText().toString());
        call.performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:919876500004", dial.getDataString());

        // Start is enabled for a ride 10 minutes away; the last test shows it disabled at 120
        // minutes.
        Button start = row(list, 0).findViewById(R.id.start);
        assertTrue(start.isEnabled());
        start.performClick();
        // Starting copies the ride into State.rideData, takes it off State.ScheduleRides and
        // closes the list.
        Intent ongoing = nextStarted(OnGoingRide.class);
        assertEquals("12.9716,77.5946", ongoing.getStringExtra("locationFromLatlang"));
        assertEquals("Manjunath", State.rideData.driver_name);
        assertEquals("MG Road", State.rideData._from);
        assertTrue(State.ScheduleRides.isEmpty());
        assertTrue(list.isFinishing());
    }

    @Test
    public void rowOfAConfirmedRideReusedForAPendingOneOffersCancelAgain() throws Exception {
        // Two pending rides; after the acceptance, row 0 is confirmed and row 1 stays pending.
        scheduled(120);
        scheduled(180);
        NetworkTools.downloadUrl(NetworkTools.API_URL + "api/driver/schedule/1/accept/d4");
        scheduleRides list = open();
        list.findViewById(R.id.refresh_status).performClick();
        waitFor(() -> "confirmed".equals(text(row(list, 0), R.id.status)));
        ListView rides = list.findViewById(R.id.ride_list_schedule);
        // Passing the confirmed row as convertView makes the adapter reuse it for the pending
        // ride, so every field that the confirmed state changed must be set back.
        View reused = rides.getAdapter().getView(1, row(list, 0), rides);
        assertEquals("pending", text(reused, R.id.status));
        assertEquals(list.getString(R.string.cancel_start), text(reused, R.id.cancle));
        assertEquals("", text(reused, R.id.info_text));
    }

    @Test
    public void startWaitsForHalfAnHourBeforeCancelRemovesAndExpiredRidesGo() throws Exception {
        // One ride three hours past and one two hours ahead. Opening the list drops the expired
        // ride, which leaves the later one as row 0.
        scheduled(-180);
        ScheduleRide later = scheduled(120);
        scheduleRides list = open();
        assertEquals(1, State.ScheduleRides.size());
        View row = row(list, 0);
        assertEquals("Koramangala", text(row, R.id.to));
        assertFalse(row.findViewById(R.id.start).isEnabled());

        // Cancelling the only ride empties the list, and the activity finishes.
        row.findViewById(R.id.cancle).performClick();
        waitFor(list::isFinishing);
        assertTrue(State.ScheduleRides.isEmpty());
        // Index 1 of the server's list is the later ride; status "-1" is what the cancel leaves on
        // the server.
        assertEquals("-1", NetworkTools.DownloadJSON(null, "api/schedule/client/get/status/" + PHONE,
                in.solutions.oto.otohere.responses.scheduleRideListResponse.class).list.get(1).status);
    }
}
