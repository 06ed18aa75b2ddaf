/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), written for
 * this project from its callers LocationService and GeofenceService. The stand-in host is always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
