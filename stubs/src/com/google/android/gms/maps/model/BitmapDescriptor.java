/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps is not served): a marker
 * image, named by a drawable resource or by a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
