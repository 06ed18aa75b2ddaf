/*
 * Stand-in for Google Play services' fused location API (com.google.android.gms.location), written for
 * this project from its caller LocationService. The stand-in host keeps the registered PendingIntent in static
 * state for a test or a run to read (and to deliver a location through the PendingIntent, with
 * LocationResult.EXTRA_LOCATIONS); it tracks no location itself.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    /** The PendingIntent registered for updates; null when none is registered. */
    public static volatile PendingIntent pendingIntent;

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        synchronized (FusedLocationProviderApi.class) {
            pendingIntent = callbackIntent;
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        synchronized (FusedLocationProviderApi.class) {
            if (callbackIntent.equals(pendingIntent)) {
                pendingIntent = null;
            }
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }
}
