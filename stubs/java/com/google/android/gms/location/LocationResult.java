/*
 * Stand-in for Google Play services' LocationResult (com.google.android.gms.location), written for this
 * project from its caller LocationService. It reads the locations from the extra below, which is what the
 * host's location update intent carries; a test or a run puts it in the intent it sends (e.g. as the
 * fill-in intent of FusedLocationProviderApi.pendingIntent.send(...)).
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public final class LocationResult {

    /** ArrayList of Location, oldest first. */
    public static final String EXTRA_LOCATIONS = "com.google.android.gms.location.stand_in.LOCATIONS";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getParcelableArrayListExtra(EXTRA_LOCATIONS) != null;
    }

    /** The result of an update intent, or null when it carries none. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        List<Location> locations = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return new LocationResult(locations);
    }

    /** The newest location, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
