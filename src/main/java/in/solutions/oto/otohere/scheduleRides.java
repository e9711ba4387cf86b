/*
 * Shows the user's scheduled rides from State.ScheduleRides through ScheduleRideAdapter. The
 * refresh button fetches ride statuses for the user's phone on a worker thread. It copies the
 * driver contact and status into each stored ride whose id matches, saves those rides, and then
 * refreshes the list on the UI thread. Every resume triggers a refresh.
 */
package in.solutions.oto.otohere;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.adapters.ScheduleRideAdapter;
import in.solutions.oto.otohere.repository.ScheduleRide;
import in.solutions.oto.otohere.responses.scheduleRideListResponse;
import in.solutions.oto.otohere.responses.scheduleRideResponse;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.views.loadingListener;

public class scheduleRides extends AppCompatActivity implements loadingListener {

    ListView ride_list;
    View loading;
    FloatingActionButton refresh;
    private ScheduleRideAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_rides);

        ride_list = findViewById(R.id.ride_list_schedule);
        loading = findViewById(R.id.loading_progress_layout);
        refresh = findViewById(R.id.refresh_status);


        adapter = new ScheduleRideAdapter(this);

        ride_list.setAdapter(adapter);
        refresh.setOnClickListener((e) -> {

            new Thread(() -> {
                try {
                    // Each server entry is compared with every stored ride by id. Entries with no
                    // matching stored ride are ignored, and a ride missing from the response keeps
                    // its old values.
                    for (scheduleRideResponse responseRide : NetworkTools.DownloadJSON(this, "api/schedule/client/get/status/" + State.userStatus.phone, scheduleRideListResponse.class).list) {
                        for (ScheduleRide ride : State.ScheduleRides) {

                            if (ride._id.equals(responseRide.id)) {
                                ride.driver_contact = responseRide.driver_contact;
                                ride.status = responseRide.status;
                                // Saving persists the update, so the State initializer loads it on
                                // a later launch.
                                ride.save();
                            }


                        }
                    }

                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();

                    });

                } catch (Exception exc) {
                    // On any failure, rides updated before the error keep their new values, but
                    // the list is not refreshed.
                    showMessage("Oops. Unable to reload status !", null);
                }

            }).start();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume keeps the statuses current each time the screen comes back into
        // view.
        refresh.callOnClick();
    }

    @Override
    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    void showMessage(String message, View.OnClickListener action) {
        // With no action the message shows for a long duration; with an action it stays until OK
        // is tapped.
        Snackbar snackbar = Snackbar
                .make(loading, message, action == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
        if (action != null) snackbar.setAction("OK", action);
        snackbar.show();
    }

}
