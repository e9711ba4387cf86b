/*
 * Stand-in for Google Places' GeoDataClient (play-services-places is not served): the app only
 * declares a field of this type, so it has no members.
 */
package com.google.android.gms.location.places;

public class GeoDataClient {
}
