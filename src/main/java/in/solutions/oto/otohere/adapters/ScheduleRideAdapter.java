/*
 * Lists the scheduled rides held in State.ScheduleRides. Each row shows the route, status,
 * distance, price and time, and has a cancel or call button and a start button. For each row
 * getView builds a Holder that fills in the views and wires the buttons. Network calls run on new
 * threads, and their results come back through runOnUiThread or snackbars. Starting a ride finds
 * the assigned driver among the drivers the server returns, asks the server to start the ride,
 * stores it in State.rideData and opens OnGoingRide. Cancelling, or a ride expiring, removes the
 * row and its stored record, and the activity finishes when no rides remain.
 */
package in.solutions.oto.otohere.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.entity.Driver;
import in.solutions.oto.otohere.entity.DriverList;
import in.solutions.oto.otohere.entity.RideStartData;
import in.solutions.oto.otohere.repository.ScheduleRide;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.views.NoInternetConnection;
import in.solutions.oto.otohere.views.OnGoingRide;

import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleRideAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity context;

    public ScheduleRideAdapter(Activity context) {

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return State.ScheduleRides.size();
    }

    @Override
    public Object getItem(int position) {
        return State.ScheduleRides.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when earlier rides are removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.scheduled_ride_item, null);
        }
        // The Holder is not stored; binding re-finds the views and sets new listeners on every
        // call.
        new Holder(view, (ScheduleRide) getItem(position));
        return view;
    }

    class Holder {
        /**
         * This label also marks the button's mode: the click handler compares the button text with
         * it to choose between dialling and cancelling.
         */
        public static final String CALL_DRIVER = "Call Driver";
        TextView from, to, status, type, distance, price, date_time,info_text;
        Button cancle, start;
        /**
         * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
         */
        public static final int EXPIRED_RIDE_TIME = 7200000; //2hrs

        Holder(View v, final ScheduleRide element) {

            from = v.findViewById(R.id.from);
            to = v.findViewById(R.id.to);
            status = v.findViewById(R.id.status);
            type = v.findViewById(R.id.type);
            distance = v.findViewById(R.id.distance);
            price = v.findViewById(R.id.price);
            cancle = v.findViewById(R.id.cancle);
            start = v.findViewById(R.id.start);
            date_time = v.findViewById(R.id.date_time);
            info_text = v.findViewById(R.id.info_text);

            from.setText(element.origin);
            to.setText(element.destination);
            // Any unknown status falls through to "unspecified". Status "2" turns the cancel
            // button into a dial button; a reused row starts from the layout's label and no info.
            cancle.setText(R.string.cancel_start);
            info_text.setText("");
            switch (element.status) {
                default:
                case "":
                    status.setText("unspecified");
                    break;
                case "0":
                    status.setText("pending");
                    break;
                case "1":
                    status.setText("pending");
                    break;
                case "2":
                    status.setText("confirmed");
                    info_text.setText("You can start ride 30 min before scheduled time.");
                    cancle.setText(CALL_DRIVER);
                    break;
            }
            // The start button turns on from 30 min before the scheduled time onward, including
            // after it, and is off before that.
            if(checkRideShouldStart(element)){
                start.setEnabled(true);
                info_text.setText("Ride will expire in 2hrs from scheduled time.");
            }
            else start.setEnabled(false);
            // A missing distance or price shows as 0, e.g. "0 Km".
            distance.setText(String.format("%s Km",(element.distance == null ? 0 : element.distance)));
            type.setText(element.type);
            price.setText(String.format("%s INR (approx)",(element.price == null ? 0 : element.price)));
            date_time.setText(String.format("on %s at %s",element.ride_date,element.ride_time));
            cancle.setOnClickListener(b -> {
                // Dialling needs both the call label and a driver contact; otherwise the click
                // falls through to the cancel request.
                if(cancle.getText().toString().equals(CALL_DRIVER) && element.driver_contact!= null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + element.driver_contact));
                    context.startActivity(intent);
                }
                else {

                    new Thread(() -> {
                        try {
                            // Asks the server to cancel first. The row is removed only if the
                            // server answers that it cancelled the ride.
                            if (NetworkTools.DownloadJSON(context, "api/schedule/-1/" + element._id, boolean.class))
                                context.runOnUiThread(() -> cancleRide(v, element));
                            else showMessage("Unable to cancel !",null);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            showMessage("Unable to cancel !",null);
                        }
                    }).start();
                }
            });

            start.setOnClickListener(b -> {

                // Starting needs an assigned driver and a ride that is less than two hours past
                // its scheduled time.
                if(element.driver_contact != null && !checkValidityExpiry(element))
                {
                    String number = element.driver_contact;
                    // A 12-digit contact keeps its last 10 digits, so it can be matched by number
                    // against the drivers' phones in startRide.
                    if(number.length() == 12)
                        number = number.substring(2);

                    // Only origin and destination are escaped with JSONObject.quote. The phone and
                    // the r_from and r_to values go into the JSON text as they are.
                    startRide(element.type.equalsIgnoreCase("auto"),"{\"user\":"+ State.userStatus.phone +","+
                            "\"from\":\"" + element.r_from + "\","+
                            "\"to\": \"" + element.r_to + "\","+
                            "\"origin\":" + JSONObject.quote(element.origin) + ","+
                            "\"destination\": "+ JSONObject.quote(element.destination) + "}",Long.parseLong(number),d -> {
                        // A null driver means the assigned driver was not in the returned list, or
                        // the lookup failed.
                        if(d == null) {
                            showMessage("Diver is not online to start ride.",view -> {

                            });
                        }
                        else startNow(v,d,element);
                    });
                }
                else
                {
                    if(element.driver_contact == null)
                        showMessage("Unable to start ride, driver is not assigned.",null);
                    else showMessage("Schedule ride expired !",view -> {
                        cancleRide(v,element);
                    });
                }

            });

            // An expired ride is removed as soon as its row is bound, without asking the server.
            if(checkValidityExpiry(element)){
                cancleRide(v,element);
            }
        }

        /**
         * Expired when now minus the scheduled time is at least two hours: a ride due at 10:00
         * checked at 12:00 gives 7,200,000 and is expired. A date that fails to parse counts as
         * not expired.
         */
        private boolean checkValidityExpiry(ScheduleRide element) {
            boolean hasExpired = false;
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                long differ = ((new Date()).getTime()
                        - format.parse(element.ride_date + " " + element.ride_time).getTime());
                if (differ >= EXPIRED_RIDE_TIME) {
                    hasExpired = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return hasExpired;
        }

        /**
         * True from 30 minutes before the scheduled time onward: due in 20 minutes gives 1,200,000
         * ≤ 1,800,000, so true. A date that fails to parse gives false.
         */
        private boolean checkRideShouldStart(ScheduleRide element) {
            boolean hasStarted = false;
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                long differ = (format.parse(element.ride_date + " " + element.ride_time).getTime()
                        - (new Date()).getTime());
                if (differ < 0 || differ <= (30 * 60 * 1000)) {
                    hasStarted = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return hasStarted;
        }

        /**
         * Removes the ride from the list, telling the list view so that its row goes, and from
         * storage. The activity finishes when none remain.
         */
        private void cancleRide(View v, final ScheduleRide element) {
            State.ScheduleRides.remove(element);
            notifyDataSetChanged();
            element.delete();
            if(State.ScheduleRides.size() == 0)
                context.finish();
        }

        /**
         * Fetches the drivers for the ride type, "auto" or "other", using the base64-encoded
         * request, and picks the one whose phone number equals driverNumber.
         */
        void startRide(boolean auto, String data, long driverNumber, rideCallback callback) {
            new Thread(() -> {
                Driver currentDriver = null;
                try {
                    DriverList drivers = NetworkTools.DownloadJSON(context, "api/v3/" + (auto ? "auto" : "other") + "/drivers/" + NetworkTools.base64String(data), DriverList.class);
                    for (Driver d : drivers.list){
                        if(d.phone.number == driverNumber) {
                            currentDriver = d;
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A failed download opens the no-connection screen when the network is down,
                    // and otherwise shows a generic message.
                    if (!NetworkTools.isNetworkAvailable(context))
                        context.runOnUiThread(() -> context.startActivity(new Intent(context, NoInternetConnection.class)));
                    else
                        showMessage("Something went wrong !",null);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("Something went wrong !",null);
                }
                // Always called, on this worker thread, with null when no driver matched or the
                // request failed.
                callback.run(currentDriver);
            }).start();
        }

        void startNow(View v, Driver d, ScheduleRide element) {
            new Thread(() -> {

                try {


                    // The first path part is the base64 JSON from getUpdateInfo and the second is
                    // base64 of "none".
                    RideStartData data = NetworkTools.DownloadJSON(context, "api/updateRide/" + getUpdateInfo(d.id) + "/" + NetworkTools.base64String("none"), RideStartData.class);

                    // An otp of "-1" means the ride was not started, so nothing is saved, no
                    // screen opens and the user is told.
                    if (!data.otp.equals("-1")) {
                        State.rideData.create(d);
                        State.rideData._from = element.origin;
                        State.rideData._to = element.destination;
                        State.rideData.otp = data.otp;
                        State.rideData.approx = data.price;
                        State.rideData.save();

                        context.runOnUiThread(() -> {
                            Intent intent = new Intent(context, OnGoingRide.class);
                            intent.putExtra("locationFromLatlang", element.r_from);
                            intent.putExtra("locationToLatlang", element.r_to);
                            context.startActivity(intent);
                            // The row is removed after the ride screen opens, which also finishes
                            // this activity if it was the last ride.
                            cancleRide(v,element);
                        });
                    }
                    else showMessage("Something went wrong, try again",null);
                } catch (IOException e) {
                    if (!NetworkTools.isNetworkAvailable(context))
                        context.runOnUiThread(() -> context.startActivity(new Intent(context, NoInternetConnection.class)));
                    else
                        showMessage("Something went wrong, try again",null);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("OOPS!! SOMETHING WENT WRONG",null);
                }
            }).start();
        }

        /**
         * Builds {"user":<phone>,"driverId":"<id>"} and base64-encodes it for use in a URL path.
         */
        private String getUpdateInfo(String id) {
            return NetworkTools.base64String( "{"+
                    "\"user\":"+ State.userStatus.phone +"," +
                    "\"driverId\":\"" + id + "\""+
                    "}");
        }
        void showMessage(String msg, View.OnClickListener listener)
        {
            // Anchored to this row's type view. A message with an action stays until dismissed;
            // one without disappears after the long duration.
            Snackbar snackbar = Snackbar.make(type, msg,(listener == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE));
            if(listener!= null)
                snackbar.setAction("OK",listener);
            snackbar.show();
        }
    }

    /**
     * Receives the driver found by startRide, or null.
     */
    interface rideCallback{
        void run(Driver d);
    }
}
