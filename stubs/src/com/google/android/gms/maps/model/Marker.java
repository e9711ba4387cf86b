/*
 * Stand-in for the Google Maps SDK's Marker (play-services-maps is not served): a marker kept on
 * the in-memory map until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private Object tag;
    private boolean visible;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Nothing is drawn, so there is no info window to show. */
    public void showInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }
}
