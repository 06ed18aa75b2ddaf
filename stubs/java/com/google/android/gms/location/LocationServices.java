/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location), written for this
 * project from its callers LocationService and GeofenceService: the fused location and geofencing APIs of
 * the stand-in host.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
