/*
 * Stand-in for the Google Maps SDK's PolylineOptions (play-services-maps is not served): what a
 * new polyline is made from.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    /**
     * Unlike the SDK, only the points reach the stub's Polyline; width, color, joints, geodesic
     * and cap are kept but never drawn.
     */
    private float width;
    private int color, jointType;
    private boolean geodesic;
    private Cap startCap;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions startCap(Cap startCap) {
        this.startCap = startCap;
        return this;
    }
}
