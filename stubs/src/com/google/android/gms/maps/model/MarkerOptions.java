/*
 * Stand-in for the Google Maps SDK's MarkerOptions (play-services-maps is not served): what a new
 * marker is made from.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    boolean visible = true;
    /**
     * Unlike the SDK, only position and visible reach the stub's Marker; these options are kept
     * but never read.
     */
    private boolean draggable;
    private String title, snippet;
    private float zIndex;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
