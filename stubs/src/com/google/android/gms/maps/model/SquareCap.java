/*
 * Stand-in for the Google Maps SDK's SquareCap (play-services-maps is not served).
 */
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}
