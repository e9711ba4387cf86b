/*
 * Drives MainActivity, the launcher entry, through its startup checks with Robolectric: the
 * permission prompt, the network and GPS checks, the version request to the server AppTestBase
 * starts, and the routing that follows. Each test grants or withholds permissions through the
 * shadow application, launches the activity, then asserts which activity it starts next or which
 * snackbar it shows. Process-wide State survives between launches inside one test, and the routing
 * test depends on that.
 */
package in.solutions.oto.otohere;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.views.BookingScreen;
import in.solutions.oto.otohere.views.OnGoingRide;
import in.solutions.oto.otohere.views.PriceAndRateView;
import in.solutions.oto.otohere.views.SignupView;
import in.solutions.oto.otohere.views.UpdateAppScreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    /**
     * The exact set and order the activity must request in one prompt with request code 0; the
     * same array is fed back as the permission result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CALL_PHONE};

    /**
     * setup() runs create, start and resume, so every check the activity makes on start has run by
     * the time this returns.
     */
    private MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherStartWithNoPermissionAsksForThemAllAtOnceAndGoesOnOnceAllAreGranted() {
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // Drops whatever the first launch started, so the null check below sees only what the
        // permission result itself starts.
        shadowOf(app).clearNextStartedActivities();
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only index 2, RECEIVE_SMS,
        // is marked denied.
        int[] results = new int[PERMISSIONS.length];
        results[2] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(0, PERMISSIONS, results);
        shadowOf(Looper.getMainLooper()).idle();
        // With one denial the activity shows a snackbar naming PERMISSIONS[5], the last entry, and
        // starts nothing.
        assertEquals("Permission " + PERMISSIONS[5] + " granted", snackbarText(activity));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Grants the permissions in the shadow application as well, then reports every one as
        // granted; this time the activity moves on to sign-up.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[PERMISSIONS.length]);
        nextStarted(SignupView.class);
    }

    @Test
    public void failedVersionRequestSaysSo() {
        // With the server stopped the version request fails, and the activity reports this in a
        // snackbar instead of navigating.
        server.stop();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = launch();
        waitFor(() -> "Something went wrong".equals(snackbarText(activity)));
    }

    @Test
    public void newUserPassesTheVersionCheckToSignUp() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch();
        nextStarted(SignupView.class);
    }

    /**
     * The same launch three times against the shared State: an empty stored ride sends a verified
     * user to booking, a ride with a driver name sends them to the ongoing-ride screen, and status
     * 4 sends them to the price and rating screen.
     */
    @Test
    public void verifiedUserIsRoutedByTheStoredRide() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        verifiedUser();
        launch();
        nextStarted(BookingScreen.class);
        State.rideData.driver_name = "Ravi Kumar";
        launch();
        nextStarted(OnGoingRide.class);
        State.rideData.status = 4;
        launch();
        nextStarted(PriceAndRateView.class);
    }

    @Test
    public void noNetworkOrNoGpsOpensItsSettingsScreen() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes NetworkTools.isNetworkAvailable return false; the saved info
        // is put back below so that the GPS case has a connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = launch();
        // Read without waiting, because the settings screen is started during setup().
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("No Internet Connection Available.", snackbarText(activity));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity = launch();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Please, enable GPS with high accuracy to continue.", snackbarText(activity));
    }

    @Test
    public void otherServerVersionOpensTheUpdateScreen() throws Exception {
        // A server that reports version "9.9", which differs from the app_version string, sends
        // the launch to the update screen; API_URL must follow the new port.
        server.stop();
        server = backend.BackendServer.start(0, "9.9", "stubs/server/seed.json");
        in.solutions.oto.otohere.utils.NetworkTools.API_URL = "http://localhost:" + server.port() + "/";
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch();
        nextStarted(UpdateAppScreen.class);
    }
}
