/*
 * Robolectric tests that follow a booked ride through the OnGoingRide screen, its
 * OngoingRideUpdate status service, its alert notifications and the PriceAndRateView
 * fare-and-rating screen. bookACab books through SelectRideList and hands back the ride's intent.
 * driverMovesRideTo then changes the ride's status on the server, and each test waits for the
 * screen, the alert with id 2 or a newly started activity to catch up. The tests share
 * State.rideData, which booking fills and a cancel or a rating clears. runStatusService depends on
 * call order: it reads the service request the ride screen made, so the screen must be started
 * first.
 */
package in.solutions.oto.otohere.views;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import in.solutions.oto.otohere.AppTestBase;
import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.Services.OngoingRideUpdate;
import in.solutions.oto.otohere.utils.NetworkTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OngoingRideTest extends AppTestBase {
    /**
     * Set by each test before text() is used, since text() reads its views from this activity.
     */
    private OnGoingRide ride;

    /** Books the first cab of the ride list, as a tap there does, and returns the ride's intent. */
    private Intent bookACab() {
        verifiedUser();
        Intent intent = new Intent(app, SelectRideList.class).putExtra("locationFrom", "MG Road").putExtra("locationTo", "Koramangala")
                .putExtra("locationFromLatlang", "12.9716,77.5946").putExtra("locationToLatlang", "12.9352,77.6245");
        SelectRideList list = start(SelectRideList.class, intent);
        ListView rides = list.findViewById(R.id.ride_list);
        // Waits for the three rides listed at this pickup. Row 0 is built with a null convertView,
        // so clicking it works on a fresh row, and that click books the first ride.
        waitFor(() -> rides.getAdapter().getCount() == 3);
        rides.getAdapter().getView(0, null, rides).performClick();
        // The click starts OnGoingRide; this returns that intent, which the caller passes to start
        // so the screen really runs.
        return nextStarted(OnGoingRide.class);
    }

    private String text(int id) {
        return ((TextView) ride.findViewById(id)).getText().toString();
    }

    /** Starts the status service as the system does for the screen's request. */
    private void runStatusService() {
        // Takes the request the ride screen made from the app's started-service queue. It
        // therefore has to run after the screen starts and before anything else drains that queue.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(OngoingRideUpdate.class.getName(), request.getComponent().getClassName());
        // Robolectric does not run a requested service by itself, so it is built, created and
        // started here with startId 1. Its foreground notification is then checked for the
        // driver's name.
        OngoingRideUpdate service = Robolectric.buildService(OngoingRideUpdate.class, request).create().startCommand(0, 1).get();
        assertEquals("Ongoing ride with Ravi", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    private Notification alert() {
        // The ride alerts are posted under notification id 2; this is null until one has been
        // posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private void alertSays(String title) {
        // Status changes arrive asynchronously, so this polls until the alert exists and carries
        // the expected title.
        waitFor(() -> alert() != null && title.equals(alert().extras.getString(Notification.EXTRA_TITLE)));
    }

    private void driverMovesRideTo(int status) throws Exception {
        // Calls the server's driver endpoint with the ride's otp and a status code, as the driver
        // side would. As traced below, 1 means out for pickup, 2 started, 3 a driver cancel and 4
        // ended.
        NetworkTools.downloadUrl(NetworkTools.API_URL + "api/driver/ride/" + State.rideData.otp + "/" + status);
    }

    private int green() {
        // The colour the screen gives a step once the ride has reached it.
        return app.getResources().getColor(R.color.colorPrimary);
    }

    @Test
    public void rideIsFollowedFromRequestToFareAndRating() throws Exception {
        ride = start(OnGoingRide.class, bookACab());
        assertEquals("MG Road", text(R.id.from_ride));
        assertEquals("Koramangala", text(R.id.to_ride));
        assertEquals("Ravi Kumar", text(R.id.driver_name));
        assertEquals("Sedan", text(R.id.car_type));
        assertEquals("KA01AB1001", text(R.id.car_number));
        assertEquals("120 rides", text(R.id.rating_desc));
        assertEquals(State.rideData.otp, text(R.id.otp_txt));
        // The cost arrives after the other fields, so it is waited for instead of asserted
        // directly.
        waitFor(() -> text(R.id.approx_cost).equals("123 rs"));

        runStatusService();
        alertSays("Ride request sent to Ravi");
        Notification requested = alert();
        // Waits long enough for the service to see the unchanged status again. Getting back the
        // same Notification object shows that nothing new was posted.
        Thread.sleep(5500);
        assertSame("a repeated status posts nothing", requested, alert());

        driverMovesRideTo(1);
        alertSays("Ravi is out for pickup.");
        waitFor(() -> ((TextView) ride.findViewById(R.id.txt_pickup)).getCurrentTextColor() == green());
        driverMovesRideTo(2);
        // Once the ride has started, the cancel button turns into Navigate and opens turn-by-turn
        // navigation to the drop point's coordinates from the booking intent.
        waitFor(() -> text(R.id.cancleText).equals("Navigate"));
        assertEquals(green(), ((TextView) ride.findViewById(R.id.txt_started)).getCurrentTextColor());
        ride.findViewById(R.id.cancle_ride).performClick();
        assertEquals("google.navigation:q=12.9352,77.6245", shadowOf(app).getNextStartedActivity().getDataString());
        ride.findViewById(R.id.call_driver).performClick();
        assertEquals("tel:9876500001", shadowOf(app).getNextStartedActivity().getDataString());

        driverMovesRideTo(4);
        // Status 4 starts the fare screen, which is launched here by hand from that intent.
        Intent fare = nextStarted(PriceAndRateView.class);
        PriceAndRateView rate = start(PriceAndRateView.class, fare);
        waitFor(() -> ((TextView) rate.findViewById(R.id.price)).getText().toString().equals("Rs. 123"));
        ((RatingBar) rate.findViewById(R.id.driverratingBar)).setRating(5);
        ((RatingBar) rate.findViewById(R.id.driverratingBar)).setRating(4);
        // The bar was rated twice in a row. The first rating opens BookingScreen with
        // FLAG_ACTIVITY_CLEAR_TASK and clears the stored ride.
        Intent booking = nextStarted(BookingScreen.class);
        assertTrue((booking.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(State.rideData.driver_name);
        // Gives late work from the second rating time to run and drains the main looper, so a
        // second booking start would show up here.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("one rating is sent, and booking opens once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelByTheRiderOrTheDriverGoesHome() throws Exception {
        ride = start(OnGoingRide.class, bookACab());
        // A rider cancel returns to BookingScreen, clears the ride and finishes the ride screen.
        ride.findViewById(R.id.cancle_ride).performClick();
        nextStarted(BookingScreen.class);
        assertNull(State.rideData.driver_name);
        assertTrue("the ride screen is gone, so back can't come to it", ride.isFinishing());

        ride = start(OnGoingRide.class, bookACab());
        // Drops the new screen's own service request, so the service started next is the one that
        // sees the driver's cancel (status 3).
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(OngoingRideUpdate.class).create().startCommand(0, 1);
        driverMovesRideTo(3);
        nextStarted(BookingScreen.class);
        assertNull(State.rideData.driver_name);
    }

    @Test
    public void statusServiceForARideWithNoDriverYetStopsPolling() {
        verifiedUser();
        // An otp is set, but no driver is assigned yet; the service is expected to stop by itself,
        // which the static isRunning flag shows.
        State.rideData.otp = "1234";
        Robolectric.buildService(OngoingRideUpdate.class).create().startCommand(0, 1);
        waitFor(() -> !OngoingRideUpdate.isRunning());
    }

    @Test
    public void storedStartedRideMarksAllStepsAndFailedFareOffersRetry() {
        // A ride already stored at status 2 is restored by a screen opened without extras, and
        // every step up to "started" is green.
        storedRide(2);
        ride = start(OnGoingRide.class, new Intent(app, OnGoingRide.class));
        for (int id : new int[]{R.id.txt_wait, R.id.txt_pickup, R.id.txt_started})
            assertEquals(green(), ((TextView) ride.findViewById(id)).getCurrentTextColor());
        assertEquals("Navigate", text(R.id.cancleText));

        // With the server stopped, the fare request fails and the screen offers a Retry action in
        // its snackbar.
        server.stop();
        PriceAndRateView rate = start(PriceAndRateView.class, new Intent(app, PriceAndRateView.class));
        waitFor(() -> "OOPS!! SOMETHING WENT WRONG".equals(snackbarText(rate)));
        assertEquals("Retry", ((TextView) rate.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());
    }
}
