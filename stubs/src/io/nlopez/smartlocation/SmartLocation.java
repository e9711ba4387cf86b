/*
 * Stand-in for SmartLocation (io.nlopez.smartlocation is not served), over Android's own
 * LocationManager: a one-fix request hands the listener the last known location when there is
 * one, else the next GPS fix, on the main thread.
 */
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context.getApplicationContext());
    }

    public LocationControl location() {
        return new LocationControl(context);
    }

    public static class LocationControl {
        private final Context context;

        LocationControl(Context context) {
            this.context = context;
        }

        /** Every request here is a single fix. */
        public LocationControl oneFix() {
            return this;
        }

        public void start(OnLocationUpdatedListener listener) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Unlike SmartLocation, whose start asks its provider for new updates, this stub hands
            // back the last known fix (GPS, then network) of any age, and requests one GPS fix
            // only when both are null.
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                Location fix = last;
                new Handler(Looper.getMainLooper()).post(() -> listener.onLocationUpdated(fix));
                return;
            }
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdated(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        }
    }
}
