/*
 * Shows a ride in progress, using the shared State.rideData: route, driver, car, ride code, fare
 * estimate and a row of three progress steps. onCreate leaves at once when no car number is set.
 * Otherwise it builds Holder, tags the route with location ids from the intent and starts a
 * background fare request. While resumed, the screen registers a rideEvent on State, so outside
 * updates can refresh the Holder or close the screen; onPause removes it. The single action button
 * either cancels the ride or, from status 2 on, opens navigation to the destination.
 */
package in.solutions.oto.otohere.views;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.Services.OngoingRideUpdate;
import in.solutions.oto.otohere.repository.RideData;
import in.solutions.oto.otohere.utils.NetworkTools;

import java.io.IOException;

public class OnGoingRide extends AppCompatActivity implements loadingListener {

    /**
     * Built in onCreate only when a ride exists; onResume uses it only after the same car-number
     * check.
     */
    Holder holder;

    @Override
    protected void onResume() {
        super.onResume();
        // A null car number means no ride is stored, so there is nothing to show or listen for.
        if(State.rideData.car_number == null) {
            proceedToHome();
        } else {
            holder.update();
            // Replaced on every resume and cleared in onPause, so ride events reach this screen
            // only while it is in the foreground.
            State.rideEvent = new rideEvent() {
                @Override
                public void onCancled() {
                    proceedToHome();
                }

                @Override
                public void onUpdate() {
                    holder.update();
                }
            };
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        State.rideEvent = null;
    }

    /**
     * If this is the only activity in the task, it opens BookingScreen so the task is not emptied.
     * Either way this screen finishes, which returns to the screen below when there is one.
     */
    public void proceedToHome()
    {
        if(isTaskRoot())
        {
            Intent intent = new Intent(this, BookingScreen.class);
            // With CLEAR_TOP, if BookingScreen is already in the task, the screens above it are
            // closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else
        {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_on_going_ride);
        // Returns before Holder exists. proceedToHome already finishes the screen, and onResume
        // repeats the same check.
        if(State.rideData.car_number == null)
        {
            proceedToHome();
            finish();
            return;
        }
        holder = new Holder(findViewById(R.id.onGoingRoot), State.rideData);
        // Colour and check icon used to mark each step already reached.
        int green = ContextCompat.getColor(this, R.color.colorPrimary);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_check_success);
        Intent i=getIntent();
        // Stores ids as "name>>id". Code below shows [0] and sends [1] to the price API and
        // navigation. Example: "A" with extra "x" becomes "A>>x". A recreated screen has them
        // stored already.
        if(savedInstanceState == null && i!=null && i.hasExtra("locationFromLatlang")){
            State.rideData._from=State.rideData._from + ">>" + i.getStringExtra("locationFromLatlang");
            State.rideData._to=State.rideData._to + ">>" + i.getStringExtra("locationToLatlang");
            State.rideData.save();
        }
        setPrice();

        // Cases fall through, so a higher status also marks every earlier step. Status 2 marks
        // started, pickup and wait; 1 marks pickup and wait; 0 marks only wait; any other value,
        // such as 3, marks nothing.
        switch(State.rideData.status)
        {
            case 2:
                holder.txt_started.setTextColor(green);
                holder.txt_started.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            case 1:
                holder.txt_pickup.setTextColor(green);
                holder.txt_pickup.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            case 0:
                holder.txt_wait.setTextColor(green);
                holder.txt_wait.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                break;
        }
        // Starts the ride updater only once; a recreated screen finds it running and leaves it
        // alone.
        if (!OngoingRideUpdate.isRunning()){
            OngoingRideUpdate.updateRide(this);
        }
    }



    private void showMessage(View view, String msg, int time)
    {
        Snackbar.make(view, msg, time).show();
    }

    /**
     * Fetches the expected fare on its own thread. The request path holds the id half of each
     * "name>>id" route string plus the car number, as in "api/getExpectedPrice/x/y/" followed by
     * the car number. An empty reply starts the request again at once, on the same thread and with
     * no pause. An IOException opens NoInternetConnection when the network is down, and otherwise
     * shows a short hint.
     */
    private void setPrice()
    {
        new Thread(()->{
            // Index 1 needs the "name>>id" form written in onCreate. A route without ">>" throws
            // here, and the general catch below handles it.
            String fromId = State.rideData._from.split(">>")[1],
                    toId = State.rideData._to.split(">>")[1];
            try {
               String price = NetworkTools.DownloadJSON(this,
                        "api/getExpectedPrice/" + fromId + "/" + toId + "/" + State.rideData.car_number, String.class);
                Log.d("price", price);
                // Only a non-empty price is shown, and the label is set on the UI thread.
                if(!price.equals("")) {
                    runOnUiThread(() -> holder.setPrice(price));
                } else {
                    setPrice(); // retry until you get a price
                }
            } catch (IOException e) {
                if(!NetworkTools.isNetworkAvailable(this)) {
                    runOnUiThread(()-> startActivity(new Intent(this,NoInternetConnection.class)));
                } else {
                    showMessage(holder.approx, "Something went wrong, try again", Snackbar.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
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
    public void onBackPressed()
    {
        // Back is ignored. This screen is left only through proceedToHome or when update opens
        // PriceAndRateView.
        return;
    }
    /**
     * Holds the ride screen's views and fills them once from the RideData given at construction.
     * update later reads status from that same object, not from whatever State.rideData holds by
     * then.
     */
    private class Holder{

        public TextView from;
        public TextView to;
        public TextView driver_name ;
        public TextView car_type ;
        public TextView car_number;
        public FloatingActionButton cancle ;
        public FloatingActionButton call;
        public TextView raiting_desc;
        public TextView approx;
        public TextView otp ;
        public TextView txt_wait;
        public TextView txt_pickup;
        public TextView txt_started;
        public RatingBar vehicle_rating;
        public TextView cancleText;
        View loading;
        public TextView ongoing_promo_text;

        RideData mData;

        Holder(View view, RideData data)
        {
            mData = data;
            from = view.findViewById(R.id.from_ride);
            to = view.findViewById(R.id.to_ride);
            driver_name = view.findViewById(R.id.driver_name);
            car_type = view.findViewById(R.id.car_type);
            car_number = view.findViewById(R.id.car_number);
            cancle = view.findViewById(R.id.cancle_ride);
            call = view.findViewById(R.id.call_driver);
            raiting_desc = view.findViewById(R.id.rating_desc);
            approx = view.findViewById(R.id.approx_cost);
            otp = view.findViewById(R.id.otp_txt);
            txt_wait = view.findViewById(R.id.txt_wait);
            txt_pickup = view.findViewById(R.id.txt_pickup);
            txt_started = view.findViewById(R.id.txt_started);
            vehicle_rating = view.findViewById(R.id.vehical_rating);
            cancleText = view.findViewById(R.id.cancleText);
            // Looked up on the activity rather than on the root view passed in.
            loading = findViewById(R.id.loading_progress_layout);
            ongoing_promo_text = findViewById(R.id.promocode_detail_ongoing);
            // Any code other than "none" replaces %CODE% in the layout text, and the line is then
            // shown. For example, "Use %CODE%" with SAVE10 becomes "Use SAVE10".
            if(!(State.userStatus.currentPromocode.equals("none"))) {
                String text = ongoing_promo_text.getText().toString().replace("%CODE%", State.userStatus.currentPromocode);
                ongoing_promo_text.setText(text);
                ongoing_promo_text.setVisibility(View.VISIBLE);
            }
            // Only the display-name half of each route string is shown.
            from.setText(data._from.split(">>")[0]);
            to.setText(data._to.split(">>")[0]);
            driver_name.setText(String.format("%s", data.driver_name));
            car_type.setText(String.format("%s", data.car_type));
            car_number.setText(String.format("%s", data.car_number));
            // A count of 12 shows as "12 rides".
            raiting_desc.setText(String.format("%s rides", data.rides));
            otp.setText(String.format("%s",  data.otp));
            vehicle_rating.setRating(data.raiting_desc);
            // From status 2 on, the action button starts out as Navigate instead of cancel.
            if (State.rideData.status >= 2){
                showDirectionButton();
            }
            attachListener();
        }


        public void setPrice(String prc)
        {
            // "150" shows as "150 rs".
            approx.setText(String.format("%s rs", prc));
        }

        private void attachListener()
        {
            call.setOnClickListener(view -> {
                // ACTION_DIAL opens the dialer with the driver's number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + mData.call));
                startActivity(intent);
            });
            cancle.setOnClickListener(view -> {
                // The button's label decides its role. "Navigate" opens navigation to the id half
                // of the destination; any other label sends a cancel request.
                if(cancleText.getText().equals("Navigate")){
                    Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q="+State.rideData._to.split(">>")[1]));
                    startActivity(navigationIntent);
                }
                else {
                    new Thread(() -> {
                        try {
                            // The phone and the ride code are each Base64-encoded into the path.
                            // Only a true reply ends the ride locally; false leaves the screen
                            // unchanged.
                            boolean res = NetworkTools.DownloadJSON(OnGoingRide.this, "api/ride/cancle/client/" + NetworkTools.base64String(State.userStatus.phone) + "/" + NetworkTools.base64String(State.rideData.otp), Boolean.class);
                            if (res) {
                                runOnUiThread(OnGoingRide.this::proceedToHome);
                                // The stored ride is deleted, and State gets a fresh RideData.
                                State.rideData.delete();
                                State.rideData = new RideData();
                            }

                        } catch (IOException e) {
                            if (!NetworkTools.isNetworkAvailable(OnGoingRide.this)) {
                                runOnUiThread(() -> startActivity(new Intent(OnGoingRide.this, NoInternetConnection.class)));
                            } else {
                                showMessage(holder.approx, "Something went wrong, try again", Snackbar.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            });
        }

        private void showDirectionButton() {
            // Returns early when Navigate is already shown, so repeated updates don't reset the
            // icon.
            if (cancleText.getText().equals("Navigate"))return;
            cancleText.setText("Navigate");
            cancle.setImageResource(R.drawable.ic_navigation_dark);
        }

        /**
         * Restores the cancel label and icon; update calls it once the ride reaches status 4 or 5.
         */
        private void setCancle() {
            cancleText.setText("Cancle Ride");
            cancle.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }

        /**
         * Called from onResume and from rideEvent.onUpdate. Status 3 is the only value of 2 or
         * more that does not switch the button to Navigate.
         */
        public void update() {
            Drawable drawable = ContextCompat.getDrawable(OnGoingRide.this, R.drawable.ic_check_success);
            if ((mData.status >= 2) && (mData.status != 3)){
                showDirectionButton();
            }
            switch (mData.status) {
                // Statuses 4 and 5 copy the status into State.rideData and open PriceAndRateView.
                // CLEAR_TOP closes any screens above an existing copy of that view.
                case 4:
                case 5:
                    State.rideData.status=mData.status;
                    setCancle();
                    Intent intent = new Intent(OnGoingRide.this, PriceAndRateView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                // Unlike onCreate, these cases do not fall through, so each one lists all its
                // steps. Status 3 goes to default and changes nothing.
                case 2:
                    txt_wait.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txt_wait.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    txt_pickup.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txt_pickup.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    txt_started.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txt_started.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    break;
                case 1:
                    txt_wait.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txt_wait.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    txt_pickup.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txt_pickup.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    break;
                case 0:
                    txt_wait.setTextColor(getResources().getColor(R.color.colorPrimary));
                    txt_wait.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                default:
                    break;
            }
        }
    }
    /**
     * Set on State.rideEvent while this screen is resumed. onCancled leaves the screen, and
     * onUpdate refreshes the Holder from its RideData.
     */
    public interface rideEvent {
        void onCancled();
        void onUpdate();
    }

}
