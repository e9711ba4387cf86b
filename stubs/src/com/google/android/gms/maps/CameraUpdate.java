/*
 * Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps is not served): a change of
 * camera worked out from the current position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition from(CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(CameraPosition current) {
        return change.from(current);
    }
}
