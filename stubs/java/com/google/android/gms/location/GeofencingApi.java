/*
 * Stand-in for Google Play services' geofencing API (com.google.android.gms.location), written for this
 * project from its caller GeofenceService. The stand-in host keeps the geofences added, by request id, and
 * the PendingIntent each one fires, in static state for a test or a run to read (and to send a transition
 * through, with the GeofencingEvent extras); it watches no location itself.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    /** The registered geofences by request id, and the PendingIntent of each. */
    public static final Map<String, Geofence> GEOFENCES = Collections.synchronizedMap(new LinkedHashMap<String, Geofence>());
    public static final Map<String, PendingIntent> PENDING_INTENTS = Collections.synchronizedMap(new LinkedHashMap<String, PendingIntent>());

    GeofencingApi() {
    }

    /** A geofence with a request id already registered replaces it. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            GEOFENCES.put(geofence.getRequestId(), geofence);
            PENDING_INTENTS.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        for (String id : geofenceRequestIds) {
            GEOFENCES.remove(id);
            PENDING_INTENTS.remove(id);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }
}
