/*
 * Stand-in for Google Places' PlaceAutocomplete (play-services-places is not served). The intent
 * out asks for a place search (action ACTION_SEARCH below, with the filter's country and the bias
 * box as extras); whatever answers it hands the chosen place back in the result intent as the
 * extras "name", "latitude" and "longitude", or, with RESULT_ERROR, a "status_message".
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {
    public static final String ACTION_SEARCH = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static Place getPlace(Context context, Intent intent) {
        String name = intent.getStringExtra("name");
        LatLng latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(CommonStatusCodes.ERROR, intent.getStringExtra("status_message"));
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION_SEARCH);

        public IntentBuilder(int mode) {
            intent.putExtra("mode", mode);
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            intent.putExtra("country", filter.getCountry());
            return this;
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            intent.putExtra("bounds", new double[]{bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude});
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(intent);
        }
    }
}
