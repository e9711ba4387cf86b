/*
 * Runs the splash screen's startup checks and routes the user to the next screen. Each resume
 * checks the listed permissions and requests any missing ones; once all are granted, next() checks
 * network, then GPS, then asks the server for a version string on a worker thread. A matching
 * version sends the user to the home or sign-up flow, based on the shared State.userStatus, and a
 * different one opens the update screen. Failed checks open system settings, and returning to this
 * screen resumes it, so the whole chain runs again.
 */
package in.solutions.oto.otohere;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.views.BookingScreen;
import in.solutions.oto.otohere.views.OnGoingRide;
import in.solutions.oto.otohere.views.PriceAndRateView;
import in.solutions.oto.otohere.views.SignupView;
import in.solutions.oto.otohere.views.UpdateAppScreen;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {


    /**
     * Tags every permission request from this screen so that onRequestPermissionsResult can pick
     * out its own results.
     */
    private final int PermissionRequestCode = 0;
    /**
     * Splash root view, set in onCreate, that every Snackbar here is anchored to.
     */
    private View root;

    /**
     * The missing permissions are requested together, always with request code 0.
     */
    private String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CALL_PHONE};


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        root = findViewById(R.id.splash_root);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running this on every resume means that coming back from the Wi-Fi or location settings
        // opened by next() repeats the permission and connectivity checks.
        validatePermission();
    }

    public void next() {


        // The checks run in order: network first, then GPS. Only the first one that fails is
        // reported, and its settings screen is opened.
        if (!NetworkTools.isNetworkAvailable(MainActivity.this)) {
            Toast.makeText(this, "Please, enable internet to continue.", Toast.LENGTH_LONG).show();
            // An indefinite Snackbar stays until DONE is tapped and next() runs again.
            showMessage(root, "No Internet Connection Available.", Snackbar.LENGTH_INDEFINITE);
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (!isGPSOn()) {
            Toast.makeText(this, "Please, enable GPS with high accuracy to continue.", Toast.LENGTH_LONG).show();
            showMessage(root, "Please, enable GPS with high accuracy to continue.", Snackbar.LENGTH_INDEFINITE);
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {

            // The version request is a network call, so it runs off the main thread, and
            // navigation is posted back with runOnUiThread.
            new Thread(() -> {
                try {

                    String response = NetworkTools.DownloadJSON(null, "api/android/version", String.class);


                    // The comparison is exact, so any difference from the app_version resource,
                    // even in case or whitespace, leads to the update screen.
                    if (response.equals(getString(R.string.app_version))) {
                        runOnUiThread(() -> {
                            if (State.userStatus.isVerifiedOTP) {
                                proceedToHome();
                            } else {
                                proceedToSignUp();
                            }
                            // Finishing after starting the next screen takes the splash screen off
                            // the back stack.
                            finish();
                        });

                    } else {
                        // The splash activity is not finished on this path.
                        UpdateAppScreen();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // No navigation happens on failure. The user can retry by reopening this
                    // screen, which runs the checks again on resume.
                    runOnUiThread(() -> showMessage(root, "Something went wrong", Snackbar.LENGTH_LONG));
                }
            }).start();


        }


    }

    private void UpdateAppScreen() {
        startActivity(new Intent(MainActivity.this, UpdateAppScreen.class));
    }

    /**
     * Only the GPS provider is checked, so location from the network provider alone still counts
     * as off.
     */
    private boolean isGPSOn() {

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The screen is chosen from the shared ride data. With no driver name it is the booking
     * screen, with status equal to 4 it is the price and rating screen, and with anything else it
     * is the ongoing ride. For example, a driver name with status 2 goes to OnGoingRide.
     */
    public void proceedToHome() {
        Intent intent = null;

        if (State.rideData.driver_name == null) {
            intent = new Intent(MainActivity.this, BookingScreen.class);
        }
        else if (State.rideData.status == 4) {
            intent = new Intent(MainActivity.this, PriceAndRateView.class);

        } else {
            intent = new Intent(MainActivity.this, OnGoingRide.class);

        }
        startActivity(intent);
    }

    public void proceedToSignUp() {


        // The splash image is the shared element carried into the sign-up screen's transition.
        ImageView imageView = findViewById(R.id.splash_image);
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(MainActivity.this, imageView, ViewCompat.getTransitionName(imageView));

        try {
            // API 21 and up uses the framework options, API 16 to 20 uses the compat options, and
            // older versions start without an animation. Any exception falls back to a plain
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(MainActivity.this, imageView, ViewCompat.getTransitionName(imageView));
                startActivity(new Intent(MainActivity.this, SignupView.class), activityOptions.toBundle());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                startActivity(new Intent(MainActivity.this, SignupView.class), options.toBundle());
            else
                startActivity(new Intent(MainActivity.this, SignupView.class));
        } catch (Exception e) {
            startActivity(new Intent(MainActivity.this, SignupView.class));
        }


        // Closing the splash is delayed by about a second on a worker thread so the transition can
        // start from this screen's image. The finally block closes it even if the sleep is
        // interrupted.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.finish();
            }

        }).start();

    }

    /**
     * The DONE action calls next() again, so tapping it repeats every check from the start.
     */
    private void showMessage(View container, String message, int duration) {
        Snackbar.make(container, message, duration)
                .setAction("DONE", view -> next()).show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // This counts grants; index walks grantResults beside permissions.
        int permissionCeckedCount = 0;
        int index = 0;

        // Results carrying another request code are not counted. The count then stays at zero and
        // the method returns, unless the result is empty.
        if (requestCode == PermissionRequestCode) {

            for (String permission : permissions) {

                // grantResults is read by position, so it must line up with permissions.
                if (grantResults[index++] == PackageManager.PERMISSION_GRANTED) {
                    permissionCeckedCount++;
                    Snackbar.make(root, "Permission " + permission + " granted",
                            Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    Snackbar.make(root, "Permission " + permission + " failed",
                            Snackbar.LENGTH_SHORT).show();
                }

            }
        }

        // The chain continues only when every permission in this result was granted. For example,
        // with 3 requested and 2 granted, the count is 2, not 3, so it returns and waits for the
        // next resume. An empty result also returns.
        if (grantResults.length == 0 || permissions.length != permissionCeckedCount) {
            return;
        } else {
            next();
        }

    }

    /**
     * Collects only the permissions that are not granted, so a request never repeats ones the user
     * already allowed.
     */
    private void validatePermission() {
        boolean allGranted = true;
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                allGranted = false;
            }
        }
        if (allGranted){
            next();
        } else {
            requestPermissions(missing.toArray(new String[0]));
        }
    }


    /**
     * With a rationale for any of them, the request waits until the user taps OK on an indefinite
     * snackbar.
     */
    private void requestPermissions(final String... permission) {

        // Permission has not been granted and must be requested.

        String rationale = null;
        // When several permissions need a rationale, the last one in the list is the one named in
        // the message.
        for (String p : permission)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) rationale = p;
        if (rationale != null) {

            // Provide an additional rationale to the user if the permission was not granted and the user would benefit from an additional context for the use of the permission.
            // For example if the user has previously denied the permission.

            Snackbar.make(root, rationale
                            + " is required _to access the application.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK",
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // All missing permissions are requested together, not only the one
                            // named in the rationale.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    permission,
                                    PermissionRequestCode);
                        }
                    }).show();


        } else {

            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, permission,
                    PermissionRequestCode);
        }
    }

}
