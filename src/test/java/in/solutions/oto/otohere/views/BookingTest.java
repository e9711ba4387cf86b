/*
 * Drives BookingScreen with Robolectric: finding the device's position, pinning the drop point on
 * the map, searching for places, and scheduling rides for later. StreetGeocoder replaces geocoding
 * so that every address is predictable, and the last known GPS fix is set to PICKUP before each
 * test. The map, dialogs and pickers are driven through their shadows, private fields such as
 * DirectionPolyline are read reflectively, and scheduled rides are checked both in State and on
 * the server that AppTestBase started.
 */
package in.solutions.oto.otohere.views;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.orm.SugarRecord;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import in.solutions.oto.otohere.AppTestBase;
import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.repository.ScheduleRide;
import in.solutions.oto.otohere.scheduleRides;
import in.solutions.oto.otohere.responses.scheduleRideListResponse;
import in.solutions.oto.otohere.responses.scheduleRideResponse;
import in.solutions.oto.otohere.utils.NetworkTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow applies to every Geocoder in these tests, so the screen's address lookups return the
 * formatted street strings below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingTest.StreetGeocoder.class)
public class BookingTest extends AppTestBase {
    static final LatLng PICKUP = new LatLng(12.9716, 77.5946), DROP = new LatLng(12.9352, 77.6245);

    /** The device's geocoder: every point has the address "street at lat,lng", or null with no backend. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Static, so it outlives the test that sets it; that test resets it in finally.
         */
        static boolean noBackend;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returning null rather than an empty list covers a geocoder that answers with nothing
            // at all.
            if (noBackend) return null;
            Address address = new Address(Locale.ROOT);
            // Four decimals, so PICKUP reads "street at 12.9716,77.5946"; street() must keep the
            // same format for the comparisons to match.
            address.setAddressLine(0, String.format(Locale.ROOT, "street at %.4f,%.4f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    static String street(LatLng point) {
        return String.format(Locale.ROOT, "street at %.4f,%.4f", point.latitude, point.longitude);
    }

    private BookingScreen booking;

    @Before
    public void deviceAtPickup() {
        verifiedUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(PICKUP.latitude);
        fix.setLongitude(PICKUP.longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * The pickup field shows the geocoded street only after the fix has been read and looked up,
     * so waiting for it means the screen is ready.
     */
    private BookingScreen openBooking() {
        booking = start(BookingScreen.class, new Intent(app, BookingScreen.class));
        waitFor(() -> text(R.id.pickup_text).equals(street(PICKUP)));
        return booking;
    }

    private String text(int id) {
        return ((TextView) booking.findViewById(id)).getText().toString();
    }

    /**
     * getMapAsync calls back later; waitFor idles the main looper until the callback has run.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) booking.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private void rideButton() {
        booking.findViewById(R.id.action_btn).performClick();
    }

    /** Steps 0 and 1 of the ride button, with the camera moved to the point between them. */
    private void dropPinAt(LatLng point) {
        // The ride button pins the point under the camera, so the camera is moved there first.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        rideButton();
        rideButton();
        // The route polyline is set only once directions arrive, so its appearance marks the end
        // of step 1.
        waitFor(() -> ReflectionHelpers.getField(booking, "DirectionPolyline") != null);
    }

    /**
     * A tolerance of 1e-5 degrees allows for rounding in the drawn points.
     */
    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    @Test
    public void pinnedDropPointDrawsTheRouteAndOpensTheRideList() {
        openBooking();
        dropPinAt(DROP);
        assertEquals(street(DROP), text(R.id.drop_text));
        // The drawn route must run from the pickup to the pinned drop.
        List<LatLng> route = ((Polyline) ReflectionHelpers.getField(booking, "DirectionPolyline")).getPoints();
        assertNear(PICKUP, route.get(0));
        assertNear(DROP, route.get(route.size() - 1));

        // The third press opens the ride list. The coordinates travel as "lat,lng" strings built
        // from the doubles.
        rideButton();
        Intent rideList = nextStarted(SelectRideList.class);
        assertEquals(street(PICKUP), rideList.getStringExtra("locationFrom"));
        assertEquals(street(DROP), rideList.getStringExtra("locationTo"));
        assertEquals("12.9716,77.5946", rideList.getStringExtra("locationFromLatlang"));
        assertEquals("12.9352,77.6245", rideList.getStringExtra("locationToLatlang"));
    }

    /**
     * The resource that the button's drawable came from shows which step the ride button is at.
     */
    private int icon() {
        return shadowOf(((FloatingActionButton) booking.findViewById(R.id.action_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rideButtonWaitsForTheFixThenPinsDropsAndBooks() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without a last known fix, the first press can only tell the user to wait.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        booking = start(BookingScreen.class, new Intent(app, BookingScreen.class));
        rideButton();
        waitFor(() -> "Fetching location, Please Wait...".equals(snackbarText(booking)));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(PICKUP.latitude);
        fix.setLongitude(PICKUP.longitude);
        // A fix delivered later must still fill the pickup and hide the loading layout.
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> text(R.id.pickup_text).equals(street(PICKUP)));
        assertEquals(android.view.View.GONE, booking.findViewById(R.id.loading_progress_layout).getVisibility());
        assertEquals(R.drawable.ic_add_location, icon());
        // Each press moves one step: add_location, then done, then track_changes.
        rideButton();
        assertEquals(R.drawable.ic_done, icon());
        rideButton();
        assertEquals(R.drawable.ic_track_changes, icon());
        // The camera still sits on the fix, so the pinned drop geocodes to the pickup's own
        // street.
        assertEquals(street(PICKUP), text(R.id.drop_text));
    }

    private void choosePlace(int field, LatLng place) {
        booking.findViewById(field).performClick();
        // The click opens the place search for a result; receiveResult answers with the name,
        // latitude and longitude extras the screen reads.
        ShadowActivity.IntentForResult search = shadowOf(booking).getNextStartedActivityForResult();
        assertEquals(PlaceAutocomplete.ACTION_SEARCH, search.intent.getAction());
        shadowOf(booking).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("name", "place")
                .putExtra("latitude", place.latitude).putExtra("longitude", place.longitude));
    }

    @Test
    public void locationPromptGrantedGetsTheFixAndRefusedIsNotAskedAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        booking = start(BookingScreen.class, new Intent(app, BookingScreen.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The request the screen made on start because the permission is missing.
        ShadowActivity.PermissionsRequest asked = shadowOf(booking).getLastRequestedPermission();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        booking.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        // After a refusal with request code 1 the screen asks no more, so the last request is
        // still the same object.
        assertSame(asked, shadowOf(booking).getLastRequestedPermission());

        shadowOf(app).grantPermissions(location);
        // Once the permission is granted, the same callback leads to the fix being read and
        // geocoded.
        booking.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> text(R.id.pickup_text).equals(street(PICKUP)));
    }

    @Test
    public void geocoderWithNoBackendLeavesTheAddressEmpty() {
        // With the geocoder returning null, loading still ends and the pickup field stays empty.
        StreetGeocoder.noBackend = true;
        try {
            booking = start(BookingScreen.class, new Intent(app, BookingScreen.class));
            waitFor(() -> booking.findViewById(R.id.loading_progress_layout).getVisibility() == android.view.View.GONE);
            assertEquals("", text(R.id.pickup_text));
        } finally {
            StreetGeocoder.noBackend = false;
        }
    }

    @Test
    public void placeSearchMovesMarkersAndButtonsFrameResetAndClear() {
        openBooking();
        LatLng station = new LatLng(12.9780, 77.5700);
        choosePlace(R.id.pickup_text, station);
        assertEquals(street(station), text(R.id.pickup_text));
        choosePlace(R.id.drop_text, DROP);
        assertEquals(street(DROP), text(R.id.drop_text));
        assertEquals(R.drawable.ic_track_changes, icon());

        // Moves the camera far away so that the next click's effect can be seen.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        booking.findViewById(R.id.show_direction_img).performClick();
        // The direction button centres the camera on the midpoint of pickup and drop: (12.9780 +
        // 12.9352) / 2 = 12.9566 and (77.5700 + 77.6245) / 2 = 77.59725.
        assertNear(new LatLng((station.latitude + DROP.latitude) / 2, (station.longitude + DROP.longitude) / 2), map().getCameraPosition().target);
        // The location button puts the pickup back at the device's fix.
        booking.findViewById(R.id.location).performClick();
        waitFor(() -> text(R.id.pickup_text).equals(street(PICKUP)));

        // Back clears the drop point, hides its marker and returns the button to its first step;
        // the screen stays open.
        booking.onBackPressed();
        assertFalse(((Marker) ReflectionHelpers.getField(booking, "EndMarker")).isVisible());
        assertEquals(booking.getString(R.string.set_drop_point), text(R.id.drop_text));
        assertEquals(R.drawable.ic_add_location, icon());
        assertFalse(booking.isFinishing());
    }

    /** Picks the date, then the time, in the pickers that Later opens. */
    private void schedule(Calendar when) {
        // Later opens a date picker, and a time picker follows only if the date is accepted.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog time = ShadowDialog.getLatestDialog();
        // If the latest dialog is still the date picker, the date was refused and no time picker
        // opened.
        if (time == date) return;
        ((TimePickerDialog) time).updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        ((TimePickerDialog) time).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledCabIsSavedConfirmedAndCounted() {
        openBooking();
        booking.findViewById(R.id.schedule_rides_text).performClick();
        // With nothing scheduled, tapping the counter only shows a snackbar.
        waitFor(() -> "0 rides scheduled.".equals(snackbarText(booking)));
        booking.findViewById(R.id.action_later).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        schedule(tomorrow);
        // The date field shows a two-digit day and month and a four-digit year, separated by
        // dashes.
        assertEquals(String.format(Locale.ROOT, "%1$td-%1$tm-%1$tY", tomorrow), text(R.id.date));
        // The time is shown with the seconds at zero.
        assertEquals("09:30:00", text(R.id.time));
        assertEquals(android.view.View.VISIBLE, booking.findViewById(R.id.schedule_card).getVisibility());
        // Selecting the cab type, then reopening the time picker and confirming it unchanged, must
        // keep the schedule.
        booking.findViewById(R.id.schedule_cab).performClick();
        booking.findViewById(R.id.time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dropPinAt(DROP);
        // In schedule mode with a drop pinned, the button shows the watch icon, and its next press
        // saves a ride.
        assertEquals(R.drawable.ic_watch_later_red_24dp, icon());

        rideButton();
        AlertDialog dialog = confirmDialog();
        // The dialog shows the distance and price from the server's answer to the schedule
        // request.
        assertEquals("Total Distance 5.2 km", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Estimated Price  123 INR", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming saves the ride locally as CAB, bumps the counter, resets the date field and
        // leaves status "1" on the server.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> State.ScheduleRides.size() == 1);
        ScheduleRide saved = SugarRecord.listAll(ScheduleRide.class).get(0);
        assertEquals("CAB", saved.type);
        assertEquals("1 rides", text(R.id.schedule_rides_text));
        assertEquals(booking.getString(R.string.schedule_date), text(R.id.date));
        assertEquals("1", serverStatusOf(saved._id));
        // Once a ride is scheduled, the counter opens the list instead of the snackbar.
        booking.findViewById(R.id.schedule_rides_text).performClick();
        nextStarted(scheduleRides.class);
    }

    private static AlertDialog confirmDialog() {
        // The dialog appears only after a network round trip, so the test waits until the latest
        // dialog is an AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String serverStatusOf(String id) {
        // The checked IOException becomes an AssertionError so that this can run inside waitFor's
        // BooleanSupplier; the method returns null if the server lists no ride with this id.
        try {
            scheduleRideListResponse list = NetworkTools.DownloadJSON(null, "api/schedule/client/get/status/" + PHONE, scheduleRideListResponse.class);
            for (scheduleRideResponse ride : list.list) if (ride.id.equals(id)) return ride.status;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** Booking in schedule mode for tomorrow with the drop point pinned, so the ride button saves. */
    private void scheduleTomorrowToTheDrop() {
        openBooking();
        booking.findViewById(R.id.action_later).performClick();
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow at the current time of day passes the one-hour rule.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        schedule(tomorrow);
        dropPinAt(DROP);
    }

    @Test
    public void scheduleThatFailedToSaveIsSentAgainByTheRideButton() throws Exception {
        scheduleTomorrowToTheDrop();
        // With the server down the save fails, and the ride button must stay on the saving step.
        server.stop();
        rideButton();
        waitFor(() -> "Something went wrong !".equals(snackbarText(booking)));

        // Starts a fresh server on a new port, and API_URL must follow it. The next press reaching
        // the dialog shows that the save is sent again.
        server = backend.BackendServer.start(0, app.getString(R.string.app_version), "stubs/server/seed.json");
        NetworkTools.API_URL = "http://localhost:" + server.port() + "/";
        rideButton();
        confirmDialog();
    }

    @Test
    public void scheduleCancelledInTheDialogIsCancelledOnTheServer() {
        scheduleTomorrowToTheDrop();
        rideButton();
        // Declining cancels the ride on the server, where its status turns "-1", and resets the
        // button, the card and the local list.
        confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "-1".equals(serverStatusOf("1")));
        waitFor(() -> icon() == R.drawable.ic_track_changes);
        assertEquals(android.view.View.GONE, booking.findViewById(R.id.schedule_card).getVisibility());
        assertTrue(State.ScheduleRides.isEmpty());
    }

    @Test
    public void pastDateAndTodayWithinTheHourAreRefused() {
        openBooking();
        booking.findViewById(R.id.action_later).performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A date in the past is refused at once, so schedule returns without a time picker and the
        // date field keeps its placeholder.
        schedule(yesterday);
        waitFor(() -> "You must not schedule ride in past.".equals(snackbarText(booking)));
        assertEquals(booking.getString(R.string.schedule_date), text(R.id.date));

        booking.findViewById(R.id.date).performClick();
        // Today is accepted as a date, but the current time is within the hour and is refused, so
        // the card stays hidden.
        schedule(Calendar.getInstance());
        waitFor(() -> "Scheduled time should be more than 1hr in future.".equals(snackbarText(booking)));
        assertEquals(booking.getString(R.string.schedule_time), text(R.id.time));
        assertEquals(android.view.View.GONE, booking.findViewById(R.id.schedule_card).getVisibility());
    }
}
