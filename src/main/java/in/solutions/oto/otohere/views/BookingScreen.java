/*
 * Lets the user set a pickup and a drop point on a map, see the road route between them, and then
 * either go on to pick a ride or schedule the ride with the server. onCreate binds the views and
 * asks for the map. onMapReady checks the location permission and asks for one location fix, and
 * that fix places the pickup marker. The ride button moves a Step counter through placing a drop
 * pin, fixing it, and booking. Schedule mode runs in parallel on ScheduleState, which the date and
 * time pickers raise from 0 to 2. Saving a schedule runs on worker threads, then a confirmation
 * dialog either confirms the ride or cancels it on the server.
 */
package in.solutions.oto.otohere.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceDetectionClient;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.maps.android.SphericalUtil;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.repository.ScheduleRide;
import in.solutions.oto.otohere.responses.fareCalculationResponse;
import in.solutions.oto.otohere.responses.scheduleRideResponse;
import in.solutions.oto.otohere.scheduleRides;
import in.solutions.oto.otohere.utils.Animations;
import in.solutions.oto.otohere.utils.DirectionsJSONParser;
import in.solutions.oto.otohere.utils.NetworkTools;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BookingScreen extends AppCompatActivity implements OnMapReadyCallback, loadingListener {

  private static final String TAG = "BookingScreen";
  private GeoDataClient mGeoDataClient;
  private PlaceDetectionClient mPlaceDetectionClient;
  private ScheduleRide scheduleRide;

  private FusedLocationProviderClient mFusedLocationProviderClient;

  // The geographical location where the device is currently located.
  private Location mLastKnownLocation;
  /**
   * Set by getLocationPermission and onRequestPermissionsResult. getDeviceLocation and
   * updateLocationUI both read it, so no fix is asked for while it is false.
   */
  private boolean mLocationPermissionGranted;

  // A default location (Sydney, Australia) and default zoom to use when the current location
  // is not available.
  private final LatLng mDefaultLocation = new LatLng(-33.8523341, 151.2106085);
  /**
   * Zoom used when the camera jumps to the location fix or to the default location.
   */
  private static final int DEFAULT_ZOOM = 15;
  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
   */
  private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

  // Keys for storing activity state.
  // see {link #onSaveInstanceState(Bundle)}
  private static final String KEY_CAMERA_POSITION = "camera_position";
  private static final String KEY_LOCATION = "location";

  private CameraPosition mCameraPosition;
  private FloatingActionButton rideBtn;
  private View myLocBtn, routeBtn;
  /**
   * uiIsHidden is true while the controls are slid away during a map gesture. setNewPosition marks
   * that a drop pin is being placed, and markerMove makes that pin follow the camera centre.
   */
  private boolean uiIsHidden = false, markerMove = false, setNewPosition = false;
  private GoogleMap mMap;
  private TextView pickupText, dropText, date, time;
  /**
   * Step drives the ride button. At 0 no drop pin exists, at 1 a pin follows the camera, at 2 the
   * drop point is fixed, and at 3 a schedule save is in flight.
   */
  private int Step = 0, PolyLineColor, ImportantColor;
  /**
   * ScheduleState is 0 with no schedule, 1 once a date is picked and 2 once a time is picked too.
   * The autocomplete code shares the value 1 with the permission code, but the two arrive through
   * different callbacks.
   */
  private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1, ScheduleState = 0;
  private Marker StartMarker, EndMarker, movingMarker;
  private CardView originDestCard, schedule_card;
  private Polyline DirectionPolyline;
  private BitmapDescriptor StartMarkerDrawable;
  private BitmapDescriptor EndMarkerDrawable;
  /**
   * The colour strings are "#" followed by the ARGB int in hex, e.g. 0xFF112233 gives "#ff112233",
   * a form Color.parseColor accepts.
   */
  private String StartMarkerColor, EndMarkerColor, API_KEY;
  /**
   * The text view whose place search is open. While it is non-null a second search is refused, and
   * onActivityResult uses its id to pick pickup or drop.
   */
  private View currentLocationView;
  private View loading, schedule_data_time_view, action_later, action_hire;
  private TextView schedule_auto, schedule_cab, schedule_rides;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_booking_screen);
    rideBtn = findViewById(R.id.action_btn);
    date = findViewById(R.id.date);
    time = findViewById(R.id.time);
    loading = findViewById(R.id.loading_progress_layout);
    schedule_card = findViewById(R.id.schedule_card);
    schedule_auto = findViewById(R.id.schedule_auto);
    schedule_cab = findViewById(R.id.schedule_cab);
    schedule_rides = findViewById(R.id.schedule_rides_text);
    action_later = findViewById(R.id.action_later);
    action_hire = findViewById(R.id.action_hire);

    schedule_data_time_view = findViewById(R.id.schedule_data_time_view);

    // Tapping the time before any date is picked falls through to the date picker (see
    // showTimePicker).
    date.setOnClickListener(view -> showDatePicker());
    time.setOnClickListener(view -> showTimePicker());
    schedule_rides.setOnClickListener(view -> goToScheduleList());

    // Each toggle highlights itself and clears the other, so exactly one of AUTO or CAB looks
    // selected. ScheduleRide() keeps this type when it builds a new object.
    schedule_cab.setOnClickListener((view) -> {
      schedule_auto.setBackgroundColor(getResources().getColor(R.color.pureTransparent));
      view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
      scheduleRide.type = "CAB";
    });

    schedule_auto.setOnClickListener((view) -> {
      schedule_cab.setBackgroundColor(getResources().getColor(R.color.pureTransparent));
      view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
      scheduleRide.type = "AUTO";
    });

    // StartMarker is only created once the first location fix arrives, so until then the button
    // shows a wait message instead of advancing.
    rideBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (StartMarker != null && StartMarker.getPosition() != null) {
          Next();
        } else {
          Snackbar.make(view, "Fetching location, Please Wait...", Snackbar.LENGTH_LONG).show();

        }
      }
    });

    myLocBtn = findViewById(R.id.location);
    originDestCard = findViewById(R.id.originDestCard);
    myLocBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The pickup moves only when the new fix arrives, through locationAvailable and
        // SetPickupMarker.
        getDeviceLocation();
        showMessage(view, "Pickup point set to device location.");
      }
    });

    routeBtn = findViewById(R.id.show_direction_img);
    routeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mMap == null) showMessage(routeBtn, "Please wait, Map is still loading...");
        // Returns at once while no drop marker exists.
        AdjustMapBound();
      }
    });

    // Maps must be initialised before BitmapDescriptorFactory can build the pin icons on the next
    // lines.
    MapsInitializer.initialize(getApplicationContext());
    StartMarkerDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_start_pin);
    EndMarkerDrawable = BitmapDescriptorFactory.fromResource(R.drawable.ic_end_pin);

    pickupText = findViewById(R.id.pickup_text);
    dropText = findViewById(R.id.drop_text);
    StartMarkerColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorPrimary));
    EndMarkerColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorImportant));

    PolyLineColor = getResources().getColor(R.color.colorAccent);
    ImportantColor = getResources().getColor(R.color.colorImportant);

    Animations.Instance(this);
    API_KEY = getResources().getString(R.string.google_maps_key);

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    // onMapReady runs later. Until then mMap stays null, which several handlers check before using
    // it.
    mapFragment.getMapAsync(this);

    // The first tap shows the date and time row and opens the date picker. Later taps only give a
    // hint, and a long press leaves schedule mode through softResetSchedule.
    action_later.setOnClickListener((view) -> {
      if (schedule_data_time_view.getVisibility() == View.GONE) {
        schedule_data_time_view.setVisibility(View.VISIBLE);
        showDatePicker();
      } else {
        showMessage(routeBtn, "Long press to exit schedule mode.");
      }
    });
    action_later.setLongClickable(true);
    action_later.setOnLongClickListener(view -> {
      softResetSchedule();
      return true;
    });
    action_hire.setOnClickListener((view) -> {
      showMessage(routeBtn, "Now rent cab and auto on demand. Coming Soon ! ");
    });

    setTextListeners(pickupText, dropText);
  }

  /**
   * Puts the ride button and Step back to the state that matches the markers: Step 0 with the add
   * icon when there is no drop point, Step 2 with the route icon when there is. It then clears the
   * schedule. It runs on the UI thread because the cancel path calls it from a worker thread.
   */
  private void softResetSchedule() {
    runOnUiThread(() -> {
      if (EndMarker == null) {
        rideBtn.setImageResource(R.drawable.ic_add_location);
        Step = 0;
      } else {
        rideBtn.setImageResource(R.drawable.ic_track_changes);
        Step = 2;
      }

      clearSchedule();
    });

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes the count after returning from the schedule list. For example, 0 gives "0 ride", 1
    // gives "1 ride" and 3 gives "3 rides".
    schedule_rides.setText(State.ScheduleRides.size() + " ride" + (State.ScheduleRides.size() > 1 ? "s" : ""));
  }

  /**
   * Opens a non-cancellable date dialog. A valid pick of today or later sets ScheduleState to 1
   * and opens the time picker straight after.
   */
  private void showDatePicker() {
    final Calendar c = Calendar.getInstance();
    final int mYear = c.get(Calendar.YEAR);         // current year
    final int mMonth = c.get(Calendar.MONTH);       // current month
    final int mDay = c.get(Calendar.DAY_OF_MONTH);  // current day

    // Text in the "dd-MM-yyyy" form splits into three parts and seeds the dialog. Any other text
    // seeds it with today.
    String[] split_date = date.getText().toString().split("-");
    // The seed month is the text month minus one, because DatePickerDialog counts months from 0.
    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year,
                            int month, int dayOfMonth) {
        // Y*10000+M*100+D orders dates correctly, because month and day each fit in two digits.
        // For example, month 4 day 1 gives 401 and beats month 3 day 31, which gives 331.
        if (year * 10000 + month * 100 + dayOfMonth >= mYear * 10000 + mMonth * 100 + mDay) {
          // Writes dd-MM-yyyy with zero padding and a one-based month. For example, day 5 with
          // month index 0 becomes "05-01-" followed by the year.
          date.setText((dayOfMonth < 10 ? "0" : "") + dayOfMonth + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-" + year);
          ScheduleState = 1;
          // The flag is true only when today was picked, so that the time picker enforces the
          // one-hour lead.
          showTimePicker(year == mYear && month == mMonth && dayOfMonth == mDay);
        } else {
          showMessage(pickupText, "You must not schedule ride in past.");
        }
      }
    }, (split_date.length == 3) ? Integer.parseInt(split_date[2]) : mYear, (split_date.length == 3) ? Integer.parseInt(split_date[1]) - 1 : mMonth, (split_date.length == 3) ? Integer.parseInt(split_date[0]) : mDay);
    datePickerDialog.setCancelable(false);
    datePickerDialog.show();
  }

  /**
   * Entry point for the time field; it passes false, so no lead-time check applies.
   */
  private void showTimePicker() {
    showTimePicker(false);
  }

  private void showTimePicker(boolean today_schedule) {
    // A time needs a date first. The date picker then chains back into this method.
    if (ScheduleState == 0) {
      showDatePicker();
      return;
    }
    final Calendar c = Calendar.getInstance();
    final int mHour = c.get(Calendar.HOUR_OF_DAY);  // current hour
    final int mMinutes = c.get(Calendar.MINUTE);    // current minute
    // Pattern "z" gives a zone name such as "GMT-04:00". Splitting on + or - gives two parts only
    // when an offset is present.
    final String timezone = new SimpleDateFormat("z", Locale.getDefault()).format(c.getTime());
    String[] time_f = timezone.split("[+-]");
    final String time_zone = (time_f.length == 2) ? time_f[1] : "05:30";
    // The sign is rebuilt from whether the name holds '+'. For example, "GMT-04:00" gives
    // "-04:00". A name with no offset, such as "UTC", splits into one part and takes the fixed
    // fallback with "+".
    final String final_time_zone = ((!timezone.contains("+") && time_f.length == 2 ? "-" : "+") + time_zone);
    String[] split_time = time.getText().toString().split(":");
    // Picker defaults come from the "HH:mm:00" text when it has exactly three colon parts, and from
    // the current time otherwise.
    TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view, hourOfDay, minute) -> {
      // Minutes of the day must reach now plus 60. For example, at 14:20 the limit is 920: 15:10
      // (910) is refused and 15:20 (920) is accepted. From 23:00 on, no time on the same day can
      // reach the limit.
      if (today_schedule && hourOfDay * 60 + minute < (mHour + 1) * 60 + mMinutes) {
        showMessage(pickupText, "Scheduled time should be more than 1hr in future.");
        return;
      }
      // Writes "HH:mm:00", e.g. 9 and 5 give "09:05:00". That text splits into the three parts the
      // next dialog reads as its seed.
      time.setText((hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute + ":00");
      ScheduleState = 2;
      // ScheduleRide() replaces scheduleRide, keeping only its type. For that reason the time zone
      // has to be set after this call, not before it.
      ScheduleRide();
      scheduleRide.time_zone = final_time_zone;
    }, (split_time.length == 3) ? Integer.parseInt(split_time[0]) : mHour, (split_time.length == 3) ? Integer.parseInt(split_time[1]) : mMinutes, true);
    timePickerDialog.setCancelable(false);
    timePickerDialog.show();
  }

  private void showMessage(View parentLayout, String Msg) {
    showMessage(parentLayout, Msg, Snackbar.LENGTH_LONG);
  }

  /**
   * The Snackbar carries an "Action" label with a null listener.
   */
  private void showMessage(View parentLayout, String Msg, int length) {
    Snackbar.make(parentLayout, Msg, length).setAction("Action", null).show();
  }

  /**
   * Focus and click both open the place search, and each asks the map to be ready first.
   */
  private void setTextListeners(TextView pickupTextView, TextView dropTextView) {
    pickupTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus, or gaining it while the controls are hidden during a gesture, does not
        // open a search.
        if (!hasFocus || uiIsHidden) {
          return;
        }
        if (mMap == null) {
          showMessage(routeBtn, "Please wait, Map is still loading...");
          return;
        }
        ShowLocationSearch(view, pickupText.getText().toString());
      }
    });
    dropTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus || uiIsHidden) {
          return;
        }
        if (mMap == null) {
          showMessage(routeBtn, "Please wait, Map is still loading...");
          return;
        }
        ShowLocationSearch(view, pickupText.getText().toString());
      }
    });
    pickupTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mMap == null) {
          showMessage(routeBtn, "Please wait, Map is still loading...");
          return;
        }
        ShowLocationSearch(view, pickupText.getText().toString());
      }
    });

    dropTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mMap == null) {
          showMessage(routeBtn, "Please wait, Map is still loading...");
          return;
        }
        ShowLocationSearch(view, dropText.getText().toString());
      }
    });
  }

  /**
   * Set by the first location fix in locationAvailable. The search stays closed until then,
   * because it biases its results around this point.
   */
  private LatLng mylatLang;

  /**
   * Opens the Places autocomplete overlay, limited to country code "IN" and biased to a square
   * around the device. The result returns in onActivityResult.
   */
  private void ShowLocationSearch(View ElementView, String text) {
    if (mylatLang == null) return;
    if (currentLocationView != null) return;
    AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE).setCountry("IN").build();
    try {
      // A radius of 100000 m gives a square about 200 km across (see toBounds).
      Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).setFilter(autocompleteFilter).setBoundsBias(toBounds(mylatLang, 100000.0)).build(BookingScreen.this);
      startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
      // Recorded only after the activity starts, so a failed build does not block later searches.
      currentLocationView = ElementView;
    } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
      // Do nothing.
    }
  }

  /**
   * The corners lie at radius times √2 along bearings 225° and 45°, which makes a square with
   * sides twice the radius. For example, 100 km puts each corner about 141.4 km out, giving a box
   * about 200 km wide.
   */
  public LatLngBounds toBounds(LatLng center, double radiusInMeters) {
    double distanceFromCenterToCorner = radiusInMeters * Math.sqrt(2.0);
    LatLng southwestCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);
    LatLng northeastCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);
    return new LatLngBounds(southwestCorner, northeastCorner);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        Place place = PlaceAutocomplete.getPlace(this, data);
        // The id of the view that opened the search decides whether the place becomes the pickup
        // or the drop.
        if (currentLocationView.getId() == R.id.pickup_text) SetPickupMarker(place.getLatLng());
        else {
          SetDropMarker(place.getLatLng());
          // A pin still following the camera from Step 1 is dropped, since the search has supplied
          // the drop point.
          if (movingMarker != null) {
            movingMarker.remove();
            setNewPosition = false;
            markerMove = false;
          }
          // The drop point is now fixed, so the button jumps to Step 2 with the route icon.
          Step = 2;
          rideBtn.setImageResource(R.drawable.ic_track_changes);
        }
        Log.i(TAG, "Place: " + place.getName());
      } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
        Status status = PlaceAutocomplete.getStatus(this, data);
        Log.i(TAG, status.getStatusMessage());
      }
      // Cleared after every result, cancel included, so that the next tap can open a search again.
      currentLocationView = null;
    }
  }

  /**
   * Saves the state of the map when the activity is paused.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (mMap != null) {
      outState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
      outState.putParcelable(KEY_LOCATION, mLastKnownLocation);
      super.onSaveInstanceState(outState);
    }
  }


  /**
   * Manipulates the map when it's available.
   * This callback is triggered when the map is ready to be used.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    // The order matters. The map is stored first, then permission is checked, then the UI is set,
    // and only then is a fix asked for. Without permission getDeviceLocation does nothing, and a
    // later grant asks for the fix from onRequestPermissionsResult.
    mMap = googleMap;
    // Prompt the user for permission.
    getLocationPermission();
    // Turn on the My Location layer and the related control on the map.
    updateLocationUI();
    getDeviceLocation();
    AddCameraEvents();
  }

  /**
   * idleStart is the time of the first camera idle after a gesture, or 0. waitTime is the gap in
   * ms before the controls come back.
   */
  private long idleStart = 0;
  private long waitTime = 500;

  private void AddCameraEvents() {
    mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
      @Override
      public void onCameraIdle() {
        // Every idle re-centres on the current target with bearing 0 and tilt 45. That animation
        // can itself end in another idle.
        animateMapTo(null, null, true);
        // The controls come back only on an idle at least waitTime after the recorded one. For
        // example, an idle at 0 ms records, one at 300 ms does nothing, and one at 650 ms shows
        // the UI and resets the timer.
        if (idleStart == 0) {
          idleStart = new Date().getTime();
        } else {
          if (new Date().getTime() - idleStart >= waitTime) {
            ShowAllUIItems();
            idleStart = 0;
          }
        }
      }
    });
    mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
      @Override
      public void onCameraMoveStarted(int i) {
        // Only user gestures hide the controls and restart the idle timer; camera moves made by
        // code leave both alone.
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
          // The first gesture after Step 0 placed a pin arms following, and it stays armed until
          // the pin is fixed or dropped.
          if (!markerMove && setNewPosition) markerMove = true;
          ShowOnlyMap();
          idleStart = 0;
        }
      }
    });
    mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
      @Override
      public void onCameraMove() {
        // Keeps the drop pin at the camera centre while the map is dragged.
        if (markerMove) movingMarker.setPosition(mMap.getCameraPosition().target);
      }
    });
  }

  /**
   * Does nothing when the controls are already shown or not yet bound. The schedule card returns
   * only when both a date and a time are set.
   */
  private void ShowAllUIItems() {
    if (!uiIsHidden) return;
    if (rideBtn == null || myLocBtn == null || routeBtn == null || originDestCard == null) return;
    Animations.Instance().ShowView(originDestCard, Animations.SLIDE.TOP);
    Animations.Instance().ShowView(rideBtn, Animations.SLIDE.BOTTOM);
    Animations.Instance().ShowView(myLocBtn, Animations.SLIDE.BOTTOM);
    Animations.Instance().ShowView(routeBtn, Animations.SLIDE.BOTTOM);
    Animations.Instance().ShowView(action_later, Animations.SLIDE.BOTTOM);
    Animations.Instance().ShowView(action_hire, Animations.SLIDE.BOTTOM);
    if (ScheduleState == 2) {
      Animations.Instance().ShowView(schedule_card, Animations.SLIDE.BOTTOM);
    }
    uiIsHidden = false;
  }

  private void ShowOnlyMap() {
    if (uiIsHidden) return;
    if (rideBtn == null || myLocBtn == null || routeBtn == null || originDestCard == null) return;
    Animations.Instance().HideView(originDestCard, Animations.SLIDE.TOP);
    Animations.Instance().HideView(rideBtn, Animations.SLIDE.BOTTOM);

    Animations.Instance().HideView(action_later, Animations.SLIDE.BOTTOM);
    Animations.Instance().HideView(action_hire, Animations.SLIDE.BOTTOM);


    // The schedule card is animated out only when it is showing, so a hidden card is not touched.
    if (schedule_card.getVisibility() == View.VISIBLE) {
      Animations.Instance().HideView(schedule_card, Animations.SLIDE.TOP);
    }

    Animations.Instance().HideView(myLocBtn, Animations.SLIDE.BOTTOM);
    Animations.Instance().HideView(routeBtn, Animations.SLIDE.BOTTOM);

    uiIsHidden = true;
  }

  /**
   * Advances the booking on each tap of the ride button.
   */
  private void Next() {
    switch (Step) {
      case 0:
        // Step 0 puts a draggable drop pin at the camera centre and arms setNewPosition, so that
        // the next gesture makes the pin follow the map.
        movingMarker = mMap.addMarker(new MarkerOptions().position(mMap.getCameraPosition().target).draggable(true).icon(EndMarkerDrawable));
        rideBtn.setImageResource(R.drawable.ic_done);
        setNewPosition = true;
        Step++;
        break;
      case 1:
        movingMarker.remove();
        // Step 1 turns the pin's position into the drop marker and clears the following flags. The
        // icon then shows the route icon, or the clock in schedule mode.
        SetDropMarker(movingMarker.getPosition());
        setNewPosition = false;
        markerMove = false;
        rideBtn.setImageResource((ScheduleState == 0) ? R.drawable.ic_track_changes : R.drawable.ic_watch_later_red_24dp);
        Step++;
        break;
      case 2:
        // Without a schedule, Step 2 opens the ride list. With a date but no time, it only asks
        // for the rest.
        if (ScheduleState == 0) {
          MoveToRideListScreen();
          break;
        } else if (ScheduleState == 2) {
          saveScheduleRide();
          // Moving to Step 3 makes further taps do nothing while the server round trip runs. A
          // failed save or confirmation returns to Step 2.
          Step++;
        } else {
          showMessage(routeBtn, "You are in schedule mode, \nPlease provide schedule time and date.");
        }
    }
  }

  /**
   * Copies the markers and texts into scheduleRide, then on a worker thread saves it, asks the
   * user to confirm, and finally stores it locally.
   */
  private void saveScheduleRide() {
    if (scheduleRide == null) {
      showMessage(rideBtn, "Sorry, something went wrong !");
      onBackPressed();
    }
    scheduleRide.user_contact = State.userStatus.phone;
    // Coordinates are sent as "lat,lng" strings.
    scheduleRide.r_from = StartMarker.getPosition().latitude + "," + StartMarker.getPosition().longitude;
    scheduleRide.r_to = EndMarker.getPosition().latitude + "," + EndMarker.getPosition().longitude;
    scheduleRide.origin = pickupText.getText().toString();
    scheduleRide.destination = dropText.getText().toString();
    scheduleRide.ride_date = date.getText().toString();
    scheduleRide.ride_time = time.getText().toString();
    // The update time is Date.toString() of the current moment.
    scheduleRide.ride_update_time = Calendar.getInstance().getTime().toString();

    new Thread(() -> {
      // saveScheduleInServer fills the id, distance and price that the confirmation dialog and the
      // confirm and cancel calls use.
      if (saveScheduleInServer()) {
        confirmSchedule(() -> {
          runOnUiThread(() -> {
            State.ScheduleRides.add(scheduleRide);
            showMessage(rideBtn, "Your ride has been scheduled !");
            scheduleRide.save();
            // After a save the count always reads "rides", plural.
            schedule_rides.setText(State.ScheduleRides.size() + " rides");
            // At Step 3 this does not finish the activity. It hides the drop point, clears the
            // schedule and returns Step to 0, ready for a new booking.
            onBackPressed();
          });

        });
      } else {
        showMessage(rideBtn, "Something went wrong !");
        // Back to Step 2, so that the ride button sends the schedule again.
        runOnUiThread(() -> Step = 2);
      }
    }).start();
  }

  /**
   * The list screen opens only when at least one ride is stored in State.ScheduleRides.
   */
  private void goToScheduleList() {
    if (State.ScheduleRides.size() > 0) {
      startActivity(new Intent(this, scheduleRides.class));
    } else {
      showMessage(time, "0 rides scheduled.");
    }
  }

  /**
   * Shows the server's distance and price. "Schedule" confirms on the server and then runs
   * onSuccess. "Cancel" sends the cancel call and resets schedule mode.
   */
  private void confirmSchedule(Runnable onSuccess) {
    showDialog("Total Distance " + scheduleRide.distance + " km", "Estimated Price  " + scheduleRide.price + " INR",
            "Schedule", "Cancel", () -> confirmScheduleServer(onSuccess), () -> {
              new Thread(() -> {
                try {
                  // The cancel path uses -1 where confirmation uses 1. On any answer without an
                  // IOException, softResetSchedule takes Step back to 2, because a drop marker
                  // exists.
                  NetworkTools.DownloadJSON(this, "api/schedule/-1/" + scheduleRide._id, boolean.class);
                  softResetSchedule();
                } catch (IOException e) {
                  e.printStackTrace();
                  showMessage(pickupText, "Unable to cancel !");
                }
              }).start();
            }
    );
  }

  /**
   * Confirms on a worker thread. A true answer runs onSuccess; false or any exception puts Step
   * back to 2, so that the ride button can resend.
   */
  private void confirmScheduleServer(Runnable onSuccess) {
    new Thread(() -> {
      try {
        boolean status = NetworkTools.DownloadJSON(this, "api/schedule/1/" + scheduleRide._id, boolean.class);
        if (status) onSuccess.run();
        else {
          showMessage(rideBtn, "Something went wrong !");
          runOnUiThread(() -> Step = 2);
        }
      } catch (Exception e) {
        e.printStackTrace();
        showMessage(rideBtn, "Something went wrong !");
        runOnUiThread(() -> Step = 2);
      }
    }).start();

  }

  /**
   * A dialog with no buttons. The first argument becomes the message and the second the title.
   */
  private void showDialog(String message, String title) {
    showDialog(message, title, null, null, null, null);
  }

  /**
   * Each button is added only when its runnable is given. The dialog is created and shown on the
   * UI thread, because callers run on worker threads.
   */
  private void showDialog(String message, String title, String positiveText, String negativeText,
                          Runnable positive, Runnable negative) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    if (positive != null) {
      builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          positive.run();
        }
      });
    }
    if (negative != null) {
      builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          negative.run();
        }
      });
    }
    builder.setMessage(message)
            .setTitle(title);
    runOnUiThread(() -> {
      AlertDialog dialog = builder.create();
      // Skipped when the window's root view is not shown, so no dialog opens over a screen that is
      // not visible.
      if (!getWindow().getDecorView().getRootView().isShown()) return;
      dialog.show();
    });
  }

  /**
   * Sends from, to and the user's contact as base64 JSON in the path. The price field holds the
   * auto and cab fares separated by '/', e.g. "40/120" gives 40 and 120.
   */
  private void calculateFare() {
    String start = StartMarker.getPosition().latitude + "," + StartMarker.getPosition().longitude;
    String end = EndMarker.getPosition().latitude + "," + EndMarker.getPosition().longitude;
    new Thread(() -> {
      try {
        fareCalculationResponse response = NetworkTools.DownloadJSON(this, "api/util/price_calculator/" + NetworkTools.base64String("{\"r_from\":\"" + start + "\", \"r_to\":\"" + end + "\",\"user_contact\":\"" + State.userStatus.phone + "\"}"), fareCalculationResponse.class);
        String[] price = response.price.split("/");
        runOnUiThread(() -> {
          showDialog("Distance: " + response.distance + "\n", "Auto Fare: " + price[0] + " INR\n" + "Cab Fare: " + price[1] + " INR");
        });
      } catch (Exception e) {
        // A missing response, a price without '/' or a network failure all land here.
        showMessage(rideBtn, "Network error, something went wrong !");
      }
    }).start();
  }

  /**
   * Success means the response carries an id. Only then are id, distance and price copied onto
   * scheduleRide.
   */
  private boolean saveScheduleInServer() {
    try {
      scheduleRideResponse response = NetworkTools.DownloadJSON(this, "api/schedule/" + NetworkTools.base64String(getScheduleData()), scheduleRideResponse.class);
      boolean status = false;
      if (response.id != null) {
        scheduleRide._id = response.id;
        scheduleRide.distance = response.distance;
        scheduleRide.price = response.price;
        status = true;
      }
      return status;
    } catch (Exception e) {
      showMessage(rideBtn, "Network error, something went wrong !");
      return false;
    }
  }

  private String getScheduleData() {
    return scheduleRide.toString();
  }

  /**
   * Always replaces scheduleRide, even when it returns early because the schedule is incomplete.
   * The type chosen so far stays (AUTO when none was), so it matches the highlighted toggle.
   */
  private void ScheduleRide() {
    // With no object yet, the type starts as AUTO, which matches the toggle that clearSchedule
    // highlights.
    String type = scheduleRide == null ? "AUTO" : scheduleRide.type;
    scheduleRide = new ScheduleRide();
    scheduleRide.type = type;
    if (ScheduleState != 2) {
      showMessage(routeBtn, "Please select date and time to schedule ride or clear both to continue with real-time booking.");
      return;
    }
    // The card and the clock icon appear only once both date and time are set.
    schedule_card.setVisibility(View.VISIBLE);
    rideBtn.setImageResource(R.drawable.ic_watch_later_red_24dp);
  }

  /**
   * Resets the date and time texts to their placeholders, hides the schedule views and puts the
   * highlight back on AUTO.
   */
  private void clearSchedule() {
    date.setText(getString(R.string.schedule_date));
    time.setText(getString(R.string.schedule_time));
    ScheduleState = 0;
    schedule_card.setVisibility(View.GONE);
    schedule_data_time_view.setVisibility(View.GONE);

    schedule_auto.setBackgroundColor(getResources().getColor(R.color.colorAccent));
    schedule_cab.setBackgroundColor(getResources().getColor(R.color.pureTransparent));

    // A fresh object, so the date, time and server fields of a dropped schedule are gone.
    scheduleRide = new ScheduleRide();
  }

  /**
   * Hands both addresses and both "lat,lng" strings to SelectRideList, with the ride button as the
   * shared element of the transition.
   */
  private void MoveToRideListScreen() {
    if (StartMarker == null || EndMarker == null || StartMarker.getPosition() == null || EndMarker.getPosition() == null) {
      showMessage(routeBtn, "Oops, Location not set properly. Try again.");
    } else {
      Intent intent = new Intent(this, SelectRideList.class);
      intent.putExtra("locationFrom", pickupText.getText());
      intent.putExtra("locationTo", dropText.getText());
      intent.putExtra("locationFromLatlang", StartMarker.getPosition().latitude + "," + StartMarker.getPosition().longitude);
      intent.putExtra("locationToLatlang", EndMarker.getPosition().latitude + "," + EndMarker.getPosition().longitude);
      ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, rideBtn, ViewCompat.getTransitionName(rideBtn));
      // The transition bundle is used from API 16; older devices start the screen plainly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) startActivity(intent, options.toBundle());
      else startActivity(intent);
    }
  }

  /**
   * Gets the current location of the device.
   */
  private void getDeviceLocation() {
    // Asks SmartLocation for a single fix. Without permission nothing is asked for and nothing
    // changes.
    try {
      if (mLocationPermissionGranted) {
        SmartLocation.with(this).location().oneFix().start(new OnLocationUpdatedListener() {
          @Override
          public void onLocationUpdated(Location currentLocation) {
            mLastKnownLocation = currentLocation;
            if (mLastKnownLocation != null) {
              // Jumps to the fix at DEFAULT_ZOOM, then sets the pickup there.
              mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
              locationAvailable();
            } else {
              Log.d(TAG, "Current location is null. Using defaults.");
              // With a null fix only the camera moves. No pickup is set and the loading overlay
              // stays.
              mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
            }
          }
        });
      }
    } catch (SecurityException e) {
      Log.e("Exception: %s", e.getMessage());
    }
  }

  /**
   * Hides the loading overlay and stores the fix in mylatLang, which opens the place search. It
   * then places the pickup marker.
   */
  private void locationAvailable() {
    loading.setVisibility(View.GONE);
    mylatLang = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
    SetPickupMarker(mylatLang);
  }

  /**
   * Creates the pickup marker once and moves it on later calls, writing its address into the
   * pickup text. With a visible drop point it redraws the route and fits both points; otherwise it
   * centres on the pickup.
   */
  private void SetPickupMarker(LatLng latLng) {
    if (StartMarker == null) {
      StartMarker = mMap.addMarker(new MarkerOptions().position(latLng).draggable(true).title("Pickup Point").snippet("long press and drag to move").icon(StartMarkerDrawable));
      StartMarker.setTag("Start");
      // The drag listener is map-wide and reads the tag of whichever marker is dragged, so
      // registering it again for the drop marker still covers both.
      SetMarkerDragListener(StartMarker);
    } else {
      StartMarker.setPosition(latLng);
    }
    StartMarker.showInfoWindow();
    String Address = getAddress(StartMarker.getPosition().latitude, StartMarker.getPosition().longitude);
    pickupText.setText(Address);
    if (EndMarker == null || !EndMarker.isVisible()) animateMapTo(latLng, null, true);
    else showDirection(true);
  }

  private void SetDropMarker(LatLng latLng) {
    if (mMap == null) {
      showMessage(routeBtn, "Please wait, map in still loading...");
      return;
    }
    // After onBackPressed the drop marker is only hidden. Here it is made visible again and
    // reused, and zIndex 1 draws it above the pickup.
    if (EndMarker == null) {
      EndMarker = mMap.addMarker(new MarkerOptions().position(latLng).draggable(true).title("Drop Point").snippet("long press and drag to move").zIndex(1).icon(EndMarkerDrawable));
      EndMarker.setTag("End");
      SetMarkerDragListener(EndMarker);
    } else {
      EndMarker.setVisible(true);
      EndMarker.setPosition(latLng);
    }
    EndMarker.showInfoWindow();
    String Address = getAddress(EndMarker.getPosition().latitude, EndMarker.getPosition().longitude);
    dropText.setText(Address);
    // The camera centres on the drop point first. showDirection(true) then fits both points once
    // the route is asked for.
    animateMapTo(EndMarker.getPosition(), null, true);
    showDirection(true);
  }

  /**
   * Returns the first address line of the first geocoder result. It returns "" when there is no
   * result or on an IOException.
   */
  public String getAddress(double latitude, double longitude) {
    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
    Log.d("Map:", latitude + ">>" + longitude);
    try {
      List<Address> listAddress = geocoder.getFromLocation(latitude, longitude, 1);
      // A geocoder with no backend answers null.
      if (listAddress == null || listAddress.size() == 0) {
        return "";
      } else {
        Address address = listAddress.get(0);
        String result = address.getAddressLine(0);
        Log.v("IGA", "Address" + result);
        return result;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Keeps only the hue of the colour for the default pin. For example, "#ff0000" gives hue 0.
   */
  public BitmapDescriptor getMarkerIcon(String colorString) {
    float[] hsv = new float[3];
    Color.colorToHSV(Color.parseColor(colorString), hsv);
    return BitmapDescriptorFactory.defaultMarker(hsv[0]);
  }

  private void SetMarkerDragListener(final Marker marker) {
    mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

      @Override
      public void onMarkerDragStart(Marker marker) {
        // The old route goes as soon as a drag starts, and it is redrawn when the drag ends.
        if (DirectionPolyline != null) DirectionPolyline.remove();
        Log.d("System out", "onMarkerDragStart..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
      }

      @Override
      public void onMarkerDragEnd(Marker marker) {
        Log.d("System out", "onMarkerDragEnd..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
        // The tag is "Start" or "End", set when the marker was created.
        String type = (String) marker.getTag();
        String Address = getAddress(marker.getPosition().latitude, marker.getPosition().longitude);
        // A point with no address shows its field's placeholder, and the route is still redrawn.
        if (Address.equalsIgnoreCase("")) {
          Address = getString(type.equalsIgnoreCase("Start") ? R.string.set_pickup : R.string.set_drop_point);
        }
        if (type.equalsIgnoreCase("Start")) pickupText.setText(Address);
        else if (type.equalsIgnoreCase("End")) dropText.setText(Address);
        animateMapTo(marker.getPosition(), null, true);
        // false keeps the camera on the dropped marker instead of fitting both points.
        showDirection(false);
      }

      @Override
      public void onMarkerDrag(Marker marker) {
        Log.i("System out", "onMarkerDrag...");
      }
    });

  }

  /**
   * Prompts the user for permission to use the device location.
   */
  private void getLocationPermission() {
    /*
     * Request location permission, so that we can get the location of the
	 * device. The result of the permission request is handled by a callback,
	 * onRequestPermissionsResult.
	 */
    if (ContextCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Already granted, so the flag is set now and the fix can be asked for straight away.
      mLocationPermissionGranted = true;
    } else {
      // The answer arrives in onRequestPermissionsResult with code
      // PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }
  }

  /**
   * After the user responds to 'allow permission' UI, this replays the event.
   *
   * @param requestCode  requestCode sent to the location manager for processing
   * @param permissions  permission requested
   * @param grantResults result of permission request
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The flag is cleared first and set again only if the first result is granted. A cancelled
    // request delivers empty arrays, and counts as a refusal.
    mLocationPermissionGranted = false;
    switch (requestCode) {
      case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          mLocationPermissionGranted = true;
        } else {
          showMessage(routeBtn, "Unable to continue without location permission, Please allow location permission.");
          // A refusal is not asked again here, or the prompt would come back without end.
          return;
        }
      }
    }
    // Runs only on a grant or on an unknown code, because a refusal has already returned.
    updateLocationUI();
    // A grant gets the fix that onMapReady could not ask for without it.
    getDeviceLocation();
  }

  /**
   * Updates the map's UI settings based on whether the user has granted location permission.
   */
  @SuppressWarnings("MissingPermission")
  private void updateLocationUI() {
    // Permission can be answered before the map is ready. In that case nothing happens here until
    // onMapReady calls this method again.
    if (mMap == null) {
      return;
    }
    try {
      if (mLocationPermissionGranted) {
        mMap.setMyLocationEnabled(true);
        // The built-in button stays off; the screen's own myLocBtn does that job.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
      } else {
        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Without permission the stored fix is dropped and permission is asked for again.
        mLastKnownLocation = null;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        getLocationPermission();
      }
    } catch (SecurityException e) {
      Log.e("Exception: %s", e.getMessage());
    }
  }

  /**
   * Needs both markers and a visible drop point. It builds the directions URL with the base64
   * phone as key, and DownloadTask then hands the JSON to ParserTask, which draws the route.
   */
  private void showDirection(final boolean adjustMapBound) {
    if (StartMarker == null || EndMarker == null || !EndMarker.isVisible()) return;
    // Getting URL to the directions service
    final String url = NetworkTools.getDirectionsUrl(StartMarker.getPosition(), EndMarker.getPosition());
    new Thread(() -> {
      DownloadTask downloadTask = new DownloadTask();
      // Start downloading the directions json data
      downloadTask.execute(url + "&key=" + NetworkTools.base64String(State.userStatus.phone));
      if (adjustMapBound) AdjustMapBound();
    }).run();
  }

  /**
   * Fits the camera to a box holding both markers. It returns while there is no drop marker.
   */
  private void AdjustMapBound() {
    if (EndMarker == null) return;
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    builder.include(StartMarker.getPosition());
    builder.include(EndMarker.getPosition());
    animateMapTo(builder.build());
  }

  private void animateMapTo(LatLngBounds bounds) {
    // 200 px of padding around the box. newLatLngBounds needs the map view to be laid out already.
    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 200);
    mMap.animateCamera(cameraUpdate);
  }

  /**
   * A null point keeps the current target and a null zoom keeps the current zoom. Bearing is
   * always set to 0 and tilt to 45, and any running animation is stopped first, so that the latest
   * request wins.
   */
  protected synchronized void animateMapTo(final LatLng latLng, Float Zoom, boolean animate) {
    if (mMap == null) return;
    float zoom = Zoom == null ? mMap.getCameraPosition().zoom : Zoom;
    CameraPosition position;
    if (latLng == null) {
      position = new CameraPosition.Builder().target(mMap.getCameraPosition().target).zoom(zoom).bearing(0).tilt(45).build();
    } else {
      position = new CameraPosition.Builder().target(latLng).zoom(zoom).bearing(0).tilt(45).build();
    }
    mMap.stopAnimation();
    if (animate) mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    else mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
  }

  /**
   * loadingListener callbacks that show and hide the full-screen progress layout.
   */
  @Override
  public void showLoading() {
    loading.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideLoading() {
    loading.setVisibility(View.GONE);
  }

  /**
   * At Step 0 the activity finishes, but the lines after it still run.
   */
  @Override
  public void onBackPressed() {
    if (Step == 0) super.onBackPressed();
    // A drop pin still being placed goes too, with its flags, whether or not a drop point exists.
    if (movingMarker != null) movingMarker.remove();
    setNewPosition = false;
    markerMove = false;
    rideBtn.setImageResource(R.drawable.ic_add_location);
    // The drop marker is hidden rather than removed, so SetDropMarker can reuse it. Its route and
    // the schedule are cleared with it.
    if (EndMarker != null) {
      EndMarker.setVisible(false);
      if (DirectionPolyline != null) DirectionPolyline.remove();
      clearSchedule();
      dropText.setText(getString(R.string.set_drop_point));
    }
    Step = 0;
  }

  /**
   * A task to download json data from url
   */
  private class DownloadTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... url) {
      String data = "";
      try {
        data = NetworkTools.downloadUrl(url[0]);
      } catch (Exception e) {
        Log.d("Background Task", e.toString());
      }
      return data;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // Parsing is chained from onPostExecute, which runs on the UI thread.
      new ParserTask().execute(result);
    }
  }

  /**
   * A task to parse the directions JSON and draw the route
   */
  private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
    /**
     * Returns null when the text is not valid JSON or the parser throws.
     */
    @Override
    protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
      JSONObject jObject;
      List<List<HashMap<String, String>>> routes = null;
      try {
        jObject = new JSONObject(jsonData[0]);
        DirectionsJSONParser parser = new DirectionsJSONParser();
        // Starts parsing data
        routes = parser.parse(jObject);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return routes;
    }

    @Override
    protected void onPostExecute(List<List<HashMap<String, String>>> result) {
      ArrayList<LatLng> points = null;
      PolylineOptions lineOptions = null;
      MarkerOptions markerOptions = new MarkerOptions();
      // On null the existing route line is left as it is.
      if (result == null) return;
      // Traversing through all the routes
      for (int i = 0; i < result.size(); i++) {
        points = new ArrayList<>();
        lineOptions = new PolylineOptions();
        // Fetching i-th route
        List<HashMap<String, String>> path = result.get(i);
        // Fetching all the points in i-th route
        for (int j = 0; j < path.size(); j++) {
          HashMap<String, String> point = path.get(j);
          // Each point is a map holding "lat" and "lng" strings, which are parsed to doubles.
          double lat = Double.parseDouble(point.get("lat"));
          double lng = Double.parseDouble(point.get("lng"));
          LatLng position = new LatLng(lat, lng);
          points.add(position);
        }
        // Adding all the points in the route to LineOptions
        lineOptions.addAll(points);
        lineOptions.width(8);
        lineOptions.startCap(new SquareCap());
        lineOptions.startCap(new SquareCap());
        lineOptions.jointType(JointType.ROUND);
        lineOptions.color(PolyLineColor);
        lineOptions.geodesic(true);
      }
      // The old line is removed before the new one is added. An empty route list leaves
      // lineOptions null, so the old line goes and nothing replaces it.
      if (DirectionPolyline != null) DirectionPolyline.remove();
      if (lineOptions != null) DirectionPolyline = mMap.addPolyline(lineOptions);
    }
  }
}
