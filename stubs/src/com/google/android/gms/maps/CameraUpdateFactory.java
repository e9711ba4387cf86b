/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps is not served). With
 * no screen to fit, bounds are framed by centring on them at the zoom where their larger span
 * fills a 256-unit world tile once.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(current -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        float zoom = (float) Math.max(2, Math.min(21, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2)));
        return new CameraUpdate(current -> new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing));
    }
}
