/*
 * Ends a ride: fetches the final fare for the user's phone and lets the user rate the driver.
 * Setting a rating locks the bar and sends the rating on a background thread. On success the
 * stored ride is cleared and BookingScreen starts as the only screen in a fresh task. On failure
 * the bar is unlocked and an error is shown. Back does nothing on this screen.
 */
package in.solutions.oto.otohere.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.entity.RideStartData;
import in.solutions.oto.otohere.repository.RideData;
import in.solutions.oto.otohere.utils.NetworkTools;

public class PriceAndRateView extends AppCompatActivity implements loadingListener {


    View root;
    Holder holder;
    /**
     * The snackbar now on screen, if any; showMessage uses it to show one message at a time.
     */
    private Snackbar existingSnack = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_and_rate_view);
        root = findViewById(R.id.raiting_root);
        holder = new Holder(root);
        getPrice();
    }

    public void getPrice()
    {
        new Thread(()->{
            try {
                RideStartData data = NetworkTools.DownloadJSON(null, "api/ride/getPrice/" + NetworkTools.base64String(State.userStatus.phone), RideStartData.class);
                // An otp of "-1" shows no price, so the progress spinner stays up.
                if(!data.otp.equals("-1")) {
                    runOnUiThread(()->{
                        holder.progress.setVisibility(View.GONE);
                        holder.setPrice(data.price);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure gets an indefinite snackbar whose Retry runs getPrice again on a new
                // thread.
                showMessage(holder.rate, "OOPS!! SOMETHING WENT WRONG", v -> { getPrice(); });
            }
        }).start();
    }

    private void showMessage(View view, String msg, View.OnClickListener onRetry) {
        // A new message is dropped while an earlier one is shown or queued.
        if(existingSnack != null && existingSnack.isShownOrQueued()) return;
        // A message with a retry action stays until Retry is tapped; any other message lasts
        // LENGTH_LONG.
        existingSnack = Snackbar.make(view, msg, onRetry == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);

        if(onRetry == null)
            existingSnack.show();
        else
            existingSnack.setAction("Retry", v -> {
                existingSnack.dismiss();
                onRetry.onClick(v);
            }).show();
    }

    @Override
    public void showLoading() {
        holder.loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        holder.loading.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

    }

    private class Holder
    {
        RatingBar rate;
        TextView price;
        ProgressBar progress;
        TextView faretxt;
        View loading;
        Button paymentReceived ;

        public Holder (View view)
        {
            this.rate = view.findViewById(R.id.driverratingBar);
            this.price = view.findViewById(R.id.price);
            this.progress = view.findViewById(R.id.fareLoad);
            this.faretxt = view.findViewById(R.id.faretxt);
            this.loading = findViewById(R.id.loading_progress_layout);

            addListener();
        }

        public void setPrice(String value)
        {
            // "120" shows as "Rs. 120", and the fare label is revealed.
            price.setText("Rs. "+ value);
            faretxt.setVisibility(View.VISIBLE);
        }

        public void addListener()
        {
            // Fires on every rating change, whether or not it comes from the user. The bar is locked
            // while a rating is sent, so further changes send nothing until that fails.
            rate.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                if (ratingBar.isIndicator()) return;
                ratingBar.setIsIndicator(true);
                new Thread(()->{
                    try {
                        // Before encoding, the second path part is "rating,rides"; a rating of 4.0
                        // with 12 rides gives "4.0,12". The Boolean reply is not checked, so any
                        // reply without an exception counts as sent.
                        NetworkTools.DownloadJSON(PriceAndRateView.this, "api/ride/rateDriver/"+NetworkTools.base64String(State.rideData.car_number)+"/"+NetworkTools.base64String(""+ratingBar.getRating()+","+State.rideData.rides), Boolean.class);
                        State.rideData.delete();
                        State.rideData = new RideData();
                        Intent intent = new Intent(PriceAndRateView.this, BookingScreen.class);
                        // NEW_TASK with CLEAR_TASK removes every screen in the task, leaving
                        // BookingScreen alone.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        runOnUiThread(()->startActivity(intent));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlocking lets the user choose a rating again, which sends it again.
                        runOnUiThread(() -> ratingBar.setIsIndicator(false));
                        showMessage(holder.rate, "OOPS!! SOMETHING WENT WRONG.", null);
                    }
                }).start();
            });
        }
    }
}
