/*
 * Stand-in for the Google Maps SDK's Cap (play-services-maps is not served): how a line ends.
 */
package com.google.android.gms.maps.model;

public class Cap {
}
