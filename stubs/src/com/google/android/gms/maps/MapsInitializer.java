/*
 * Stand-in for the Google Maps SDK's MapsInitializer (play-services-maps is not served): the
 * in-memory map needs no setup, so it answers success (0).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
