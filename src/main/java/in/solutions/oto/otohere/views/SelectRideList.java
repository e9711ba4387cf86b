/*
 * Shows nearby ride partners for the pickup and drop points passed in the launching intent, split
 * into a car tab (position 0) and an auto tab. Drivers are fetched on worker threads by
 * getDriverData, which replaces allDrivers and rebuilds the shared Seed filter choices. onFilter
 * then narrows allDrivers by State.filter.type and hands the result to the adapter on the UI
 * thread. Promo codes are checked with the server and kept in State.userStatus.currentPromocode,
 * which is sent when a driver is picked. A successful booking saves State.rideData and opens
 * OnGoingRide.
 */
package in.solutions.oto.otohere.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.Seed;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.adapters.RideAdapter;
import in.solutions.oto.otohere.entity.Driver;
import in.solutions.oto.otohere.entity.DriverList;
import in.solutions.oto.otohere.entity.PromocodeStatus;
import in.solutions.oto.otohere.entity.RideStartData;
import in.solutions.oto.otohere.entity.Vehicle;
import in.solutions.oto.otohere.responses.fareCalculationResponse;
import in.solutions.oto.otohere.utils.NetworkTools;
import in.solutions.oto.otohere.views.dialogs.FilterDialog;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

public class SelectRideList extends AppCompatActivity implements RideAdapter.driverViewClickListner, loadingListener{

    private TabLayout tabLayout;
    private TextView fromText,toText;

    /**
     * The tab listener and onFilter each assign it a new drivers list and then call
     * notifyDataSetChanged on the UI thread.
     */
    private RideAdapter rideAdapter;
    /** The drivers last fetched, before any filter. */
    private ArrayList<Driver> allDrivers = new ArrayList<>();
    private FilterDialog filterDialog;
    private View from_card;
    private TabItem carTab,autoTab;
    private ListView rideList;
    private View no_ride_available;
    private View offlineCard;
    private View promocard;
    private View offlineBtn;
    private LinearLayout rideMessage;

    /**
     * The last snackbar made by showMessage, kept so a new message can be dropped while this one
     * is still shown or queued.
     */
    private Snackbar existingSnack = null;

    private LinearLayout loadSpinner;
    private View loading,filterDialogView;

    private FloatingActionButton filter_fab;

    /**
     * Read from the launching intent in onCreate. The two Latlang values are put into the ride,
     * fare and booking requests exactly as received.
     */
    private String locationFrom,locationTo,locationFromLatlang,locationToLatlang;

    private LinearLayout promocode_enter,promocode_entered;
    private EditText promocode_text;
    private Button promocode_btn;
    private TextView promocode_details,info;

    /**
     * Reads the location extras, wires the views and click listeners, and resets the stored promo
     * code. Drivers are not fetched here; that happens in onResume and on each tab change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.ride_type_selection);

        loadSpinner = findViewById(R.id.ride_list_loading);
        rideList = findViewById(R.id.ride_list);
        offlineCard = findViewById(R.id.offline_book_card);
        promocard = findViewById(R.id.promo_card);
        offlineBtn = findViewById(R.id.call_offline_btn);

        locationFrom = getIntent().getStringExtra("locationFrom");
        locationTo = getIntent().getStringExtra("locationTo");

        locationFromLatlang = getIntent().getStringExtra("locationFromLatlang");
        locationToLatlang = getIntent().getStringExtra("locationToLatlang");

        fromText = findViewById(R.id.pickup_text);
        toText = findViewById(R.id.drop_text);

        fromText.setText(locationFrom);
        toText.setText(locationTo);

        loadSpinner = findViewById(R.id.ride_list_loading);
        rideList = findViewById(R.id.ride_list);
        tabLayout = findViewById(R.id.tabLayout);
        from_card = findViewById(R.id.from_to_card_in_list);
        filter_fab = findViewById(R.id.filter_fab);
        loading = findViewById(R.id.loading_progress_layout);
        no_ride_available = findViewById(R.id.ride_not_found);
        promocode_enter = findViewById(R.id.promo_enter);
        promocode_entered = findViewById(R.id.promo_entered);
        promocode_text = findViewById(R.id.promo_code_text);
        promocode_details = findViewById(R.id.promo_details);
        promocode_btn = findViewById(R.id.apply_promocode_btn);

        filterDialog = new FilterDialog();
        rideAdapter = new RideAdapter(this, new ArrayList<>());

        filter_fab.setOnClickListener((view) -> filterDialog.showDialog(this));
        // Tapping the pickup and drop card goes through onBackPressed, which only finishes this
        // activity.
        from_card.setOnClickListener((view)-> onBackPressed());

        promocode_btn.setOnClickListener((view)->{
            String code = promocode_text.getText().toString();
            // Codes of four characters or fewer are ignored with no message. For example, "AB12"
            // is skipped and "AB123" is sent.
            if(code.length()>4){
                applyPromocode(code);
            }
        });

        offlineBtn.setOnClickListener((view)-> {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:05550100100"));
            startActivity(intent);
        });

        // A code applied earlier is dropped, so a booking from this screen sends "none" until a
        // new code is applied here. Saving happens only when the value actually changes.
        if(!State.userStatus.currentPromocode.equals("none")) {
            State.userStatus.currentPromocode = "none";
            State.userStatus.save();
        }

        // Each tab change resets the type filter to just "All", hides the list behind the spinner,
        // and fetches that tab's drivers on a new thread. Any position other than 0 is treated as
        // autos.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                no_ride_available.setVisibility(View.GONE);
                State.filter.type.clear();
                State.filter.type.add("All");
                rideList.setVisibility(View.GONE);
                loadSpinner.setVisibility(View.VISIBLE);
                new Thread(
                        ()->{
                            try {
                                // The adapter's list is replaced, and the list view told, on the
                                // UI thread only.
                                ArrayList<Driver> drivers = getDriverData(!(tab.getPosition() == 0));
                                runOnUiThread(() -> {
                                    rideAdapter.drivers = drivers;
                                    rideAdapter.notifyDataSetChanged();
                                    // Both branches hide the spinner and show either the offline
                                    // booking card (empty adapter) or the promo card with a
                                    // partner count.
                                    if (tab.getPosition() == 0) {
                                        UpdateCab();//this is for Cab
                                    } else {
                                        UpdateAuto(); // this is for auto
                                    }
                                });
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                ).start();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Sends the code and the user's phone, each passed through NetworkTools.base64String, and maps
     * the integer reply to a PromocodeStatus case. Only the "available" case stores the code,
     * swaps the entry views for the applied views, and saves user status. With no network,
     * NoInternetConnection opens instead.
     */
    private void applyPromocode(String code) {
        if(NetworkTools.isNetworkAvailable(this)){
            new Thread(()->{
                String codeEnc = NetworkTools.base64String(code);
                String phone = NetworkTools.base64String(State.userStatus.phone);

                try {
                    String resp = NetworkTools.DownloadJSON(this,"api/applyPromocode/" + codeEnc + "/" + phone, String.class);
                    // A reply that is not a whole number throws, and the catch below shows a
                    // generic error. A number matching none of the five statuses falls through
                    // with no message and no change.
                    Integer status = Integer.parseInt(resp);
                    if (status.equals(PromocodeStatus.available)){
                        State.userStatus.currentPromocode = code;
                        runOnUiThread(()->{
                            promocode_btn.setEnabled(false);
                            promocode_entered.setVisibility(View.VISIBLE);
                            promocode_enter.setVisibility(View.GONE);
                            // Fills the %CODE% placeholder in the details text with the applied
                            // code.
                            String details = promocode_details.getText().toString().replace("%CODE%",code);
                            promocode_details.setText(details);
                        });
                        State.userStatus.save();
                    } else if (status.equals(PromocodeStatus.notavailable)){
                        showMessage(promocode_btn , "Promo code " + code + " not found." , null);
                    } else if (status.equals(PromocodeStatus.expired)){
                        showMessage(promocode_btn , code + " expired." , null);
                    } else if (status.equals(PromocodeStatus.error)){
                        showMessage(promocode_btn , "unable to apply promo code " + code + ", encountered an error.", null);
                    } else if (status.equals(PromocodeStatus.used)){
                        showMessage(promocode_btn , "Promo code " + code + " already used." , null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showMessage(promocode_btn,"Error applying promocode",null);
                }
            }).start();
        } else {
            runOnUiThread(()->{
                Intent intent = new Intent(this,NoInternetConnection.class);
                startActivity(intent);
            });
        }
    }


    /**
     * Attaches the adapter, then on a new thread fetches drivers for the selected tab (position 1
     * means autos) and runs onFilter over them. The spinner is hidden in finally, so it goes away
     * even if the fetch throws.
     */
    @Override
    protected void onResume() {
        super.onResume();

        rideList.setAdapter(rideAdapter);
        new Thread(()->{
            try{
                // onFilter hands the drivers fetched to the adapter on the UI thread.
                getDriverData(tabLayout.getSelectedTabPosition() == 1);
                onFilter();
            } finally {
                runOnUiThread(()->{
                    loadSpinner.setVisibility(View.GONE);
                });
            }
        }).start();

    }

    /**
     * Called when no drivers are found. Builds a JSON request by concatenation from the ride type,
     * both coordinates and the user's phone, encodes it into the URL path, and shows the returned
     * distance and fare in a dialog.
     */
    private void calculateFare(boolean isCab) {
        String locValue = "{\"type\":\"" + ((isCab)?"cab":"auto") + "\","
                + "\"r_from\":\"" + locationFromLatlang + "\", "
                + "\"r_to\":\"" + locationToLatlang + "\","
                + "\"user_contact\":\"" + State.userStatus.phone + "\"}";

        String newURL = "api/util/price_calculator/" + NetworkTools.base64String(locValue);
        new Thread(()->{
            try {
                fareCalculationResponse response = NetworkTools.DownloadJSON(this,newURL, fareCalculationResponse.class);
                // Only the part before the first '/' is shown. For example, a price of "120/150"
                // displays "Cab Fare: 120 INR".
                String[] fareString = response.price.split("/");
                // showDialog takes the message first, so the distance becomes the dialog body and
                // the fare becomes its title.
                runOnUiThread(() -> showDialog("Distance: " + response.distance + "\n","" + ((isCab)?"Cab":"Auto") + " Fare: " +  fareString[0]+ " INR"));
            } catch (Exception e) {
                showMessage(from_card,"Network error, something went wrong !", null);
            }
        }).start();

    }

    /**
     * Message-only dialog with no buttons, because both click handlers are null.
     */
    private void showDialog(String msg, String title) {
        showDialog(msg,title,null,null,null,null);
    }

    /**
     * A button is added only when its Runnable is non-null, so a label passed without a handler is
     * dropped. Creating and showing the dialog are posted to the UI thread. The dialog is shown
     * only if this window's root view is still shown.
     */
    private void showDialog(String msg, String title, String positiveButton, String negativeButton, Runnable positiveClick, Runnable negativeClick) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        if(positiveClick != null)
            dlg.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    positiveClick.run();
                }
            });

        if(negativeClick != null)
            dlg.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    negativeClick.run();
                }
            });

        dlg.setMessage(msg)
                .setTitle(title);

        runOnUiThread(()->{
            AlertDialog alertDialog = dlg.create();
            if(getWindow().getDecorView().getRootView().isShown())
                alertDialog.show();
        });
    }

    /**
     * Marks car as the selected type, reruns onFilter on a new thread, then shows the list along
     * with either the offline card or the promo card, based on the adapter's count.
     */
    private void UpdateCab(){
        State.selected_type = Vehicle.CarType.CAR;
        new Thread(()->{
            onFilter();
        }).start();

        loadSpinner.setVisibility(View.GONE);
        rideList.setVisibility(View.VISIBLE);

        if(rideList.getAdapter().getCount() == 0){
            offlineCard.setVisibility(View.VISIBLE);
            promocard.setVisibility(View.GONE);
        } else {
            offlineCard.setVisibility(View.GONE);
            promocard.setVisibility(View.VISIBLE);
            // For example, an adapter holding three drivers shows "3 Partners Found Nearby.".
            showMessage(rideList,rideList.getAdapter().getCount() + " Partners Found Nearby.",null);
        }
    }
    /**
     * Same as UpdateCab for autos, except it only refreshes the adapter instead of rerunning
     * onFilter.
     */
    private void UpdateAuto(){
        State.selected_type = Vehicle.CarType.AUTO;
        rideAdapter.notifyDataSetChanged();
        loadSpinner.setVisibility(View.GONE);
        rideList.setVisibility(View.VISIBLE);

        if(rideList.getAdapter().getCount() == 0){
            offlineCard.setVisibility(View.VISIBLE);
            promocard.setVisibility(View.GONE);
        } else {
            offlineCard.setVisibility(View.GONE);
            promocard.setVisibility(View.VISIBLE);
            showMessage(rideList,rideList.getAdapter().getCount() + " Partners Found Nearby.",null);
        }

    }

    /**
     * Copies allDrivers and removes each driver whose vehicle.model is absent from
     * State.filter.type, unless "All" is in that list. For example, filter ["Sedan"] over models
     * Sedan, SUV, Sedan leaves the two Sedans; an empty filter list removes every driver. Working
     * on a copy keeps the full fetch in allDrivers for later filter changes. The result is posted
     * to the UI thread, so any thread may call this.
     */
    public void onFilter(){
        boolean all_is_selected = State.filter.type.indexOf("All") != -1;

        ArrayList<Driver> drivers = new ArrayList<>(allDrivers);
        ArrayList<Driver> except = new ArrayList<>();
        for(int i=0;i<drivers.size();i++){
            Driver d = drivers.get(i);
            if(all_is_selected == false && State.filter.type.indexOf(d.vehicle.model) == -1){
               except.add(d);
            }
        }

        drivers.removeAll(except);

        runOnUiThread(()->{
            rideAdapter.drivers = drivers;
            rideAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The phone is written unquoted, the coordinates are quoted as given, and only the two place
     * names are escaped with JSONObject.quote. The text is then encoded for use as a URL path
     * segment.
     */
    private String getRideInfo() {
        String data = "{\"user\":" + State.userStatus.phone +
                ",\"from\":\"" + locationFromLatlang +
                "\",\"to\": \"" + locationToLatlang + "\",\"origin\":" + JSONObject.quote(locationFrom) +

                ",\"destination\": " + JSONObject.quote(locationTo) + "}";
        return NetworkTools.base64String(data);
    }

    /**
     * Fetches drivers from the "auto" resource or the "other" resource and returns them. Side
     * effects: replaces allDrivers, toggles the not-found views, starts a fare estimate when
     * nothing is found, and rebuilds Seed.types and Seed.facilities. Meant for a worker thread;
     * its UI work is posted with runOnUiThread.
     */
    public ArrayList<Driver> getDriverData(boolean auto) {

        String typeResource = auto?"auto":"other";

        ArrayList<Driver> drivers = new ArrayList<>();
        // allDrivers shares the list filled below, so onFilter sees the fetched drivers after this
        // returns, and an empty list when the fetch fails.
        allDrivers = drivers;
        DriverList list = null;
        try {
            String rideInfoEncoded = getRideInfo();
            list = NetworkTools.DownloadJSON(null, "api/v3/" + typeResource + "/drivers/" + rideInfoEncoded, DriverList.class);
        } catch (IOException e) {
            if (NetworkTools.isNetworkAvailable(this)) {
                showMessage(rideList, "Something went wrong, try again", (v) -> {
                    finish();
                });
                return drivers;
            }else{
                runOnUiThread(()->{
                    Intent intent = new Intent(this,NoInternetConnection.class);
                    startActivity(intent);
                });
            }
        }catch(Exception e){
            e.printStackTrace();
            showMessage(from_card, "OOPS!! Network Error. Try again later.",(v)->{
                finish();
            });
            return drivers;
        }

        if(list != null && list.list != null && list.list.size() > 0)
            drivers.addAll(list.list);

        //If list empty show driver not found layout
        DriverList finalList = list;
        runOnUiThread(()->{
            // A null or empty reply shows the not-found layout and the offline card and asks for a
            // fare, with isCab true unless this fetch was for autos.
            if(finalList == null || finalList.list == null || finalList.list.size() == 0){
                //driver not found
                no_ride_available.setVisibility(View.VISIBLE);
                offlineCard.setVisibility(View.VISIBLE);
                promocard.setVisibility(View.GONE);
                //do fare calculation here
                calculateFare(auto == false);
            } else if (no_ride_available.getVisibility() == View.VISIBLE)
                no_ride_available.setVisibility(View.GONE);

        });

        //for all selected in filter option
        //assigning type values globally for filtering

        Seed.types = new ArrayList<>();
        // Both lists restart as ["All"]. For cars, each distinct vehicle.model is appended once in
        // fetch order, so Sedan, SUV, Sedan gives [All, Sedan, SUV]. Autos get the single type
        // "Auto".
        Seed.facilities = new ArrayList<>();
        Seed.facilities.add("All");
        Seed.types.add("All");
        if(auto == false){
            //car
            for (Driver d : drivers) {
                if (Seed.types.indexOf(d.vehicle.model) == -1) {
                    Seed.types.add(d.vehicle.model);
                }
            }
        }else {
            //auto
            Seed.types.add("Auto");
        }

        return drivers;
    }

    /**
     * Shows one snackbar at a time and drops a new message while the previous one is shown or
     * queued. Without a listener it lasts LENGTH_LONG. With one it stays until its OK action,
     * which dismisses it and then runs the listener.
     */
    private void showMessage(View view, String msg, View.OnClickListener onClickListener){
        if(existingSnack != null){
            if(existingSnack.isShownOrQueued()) return;
        }
        existingSnack = Snackbar.make(view,msg,(onClickListener == null)?Snackbar.LENGTH_LONG:Snackbar.LENGTH_INDEFINITE);
        if(onClickListener == null){
            existingSnack.show();
        } else {
            existingSnack.setAction("OK", (v) -> {
                existingSnack.dismiss();
                onClickListener.onClick(v);
            }).show();
        }
    }

    /**
     * Books the tapped driver on a new thread, sending the encoded user and driver id plus the
     * current promo code ("none" if none was applied). An otp of "-1" shows a retry message. Any
     * other otp stores the driver, the displayed pickup and drop text, the otp and the quoted
     * price in State.rideData, then opens OnGoingRide with both coordinates.
     */
    @Override
    public void onClickOfDriverListItem(Driver d) {
        new Thread(()->{
            try {
                String coupon = NetworkTools.base64String(State.userStatus.currentPromocode);
                String s = "api/updateRide/" + getUpdateInfo(d.id) + "/" + coupon;

                RideStartData data = NetworkTools.DownloadJSON(this, s, RideStartData.class);
                if (!data.otp.equals("-1")) {
                    State.rideData.create(d);
                    State.rideData._from = fromText.getText().toString();
                    State.rideData._to = toText.getText().toString();

                    State.rideData.otp = data.otp;
                    State.rideData.approx = data.price;
                    State.rideData.save();
                    runOnUiThread(() -> {
                        Intent intent = new Intent(this, OnGoingRide.class);
                        intent.putExtra("locationFromLatlang", locationFromLatlang);
                        intent.putExtra("locationToLatlang", locationToLatlang);
                        startActivity(intent);
                    });
                }
                else showMessage(rideList,"Something went wrong, try again",null);
            } catch (IOException e) {
                if(!NetworkTools.isNetworkAvailable(this)){
                    runOnUiThread(()->{
                        Intent intent = new Intent(this,NoInternetConnection.class);
                        startActivity(intent);
                    });
                }
                else
                    showMessage(rideList,"Something went wrong, try again",null);
            } catch (Exception e){
                e.printStackTrace();
                showMessage(from_card,"OOPS!! SOMETHING WENT WRONG", null);
            }
        }).start();
    }

    /**
     * The phone is unquoted and the driver id quoted; for example, id 42 ends the text with
     * "driverId":"42"}. The result is encoded for the URL path.
     */
    private String getUpdateInfo(String id) {
        String data = "{\"user\":" + State.userStatus.phone +
                ",\"driverId\":\"" + id +
                "\"}";
        return NetworkTools.base64String(data);
    }

    /**
     * Makes the loading_progress_layout view visible; as a view change, this belongs on the UI
     * thread.
     */
    @Override
    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading_progress_layout view; call on the UI thread.
     */
    @Override
    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }
}
