/*
 * Stand-in for Google Play services' GeofencingEvent (com.google.android.gms.location), written for this
 * project from its caller GeofenceTriggerReceiver. It reads the transition from the extras below, which is
 * what the host's trigger intent carries; a test or a run puts them in the intent it sends (e.g. as the
 * fill-in intent of GeofencingApi.PENDING_INTENTS.get(id).send(...)).
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    /** int: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION";
    /** ArrayList of String: the request ids of the triggering geofences. */
    public static final String EXTRA_TRIGGERING_IDS = "com.google.android.gms.location.stand_in.TRIGGERING_GEOFENCE_IDS";
    /** int: an error code; absent, or -1, when there is no error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.GEOFENCE_ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** The event of a trigger intent; null for a null intent. A triggering id that is registered gives that geofence. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<Geofence>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                Geofence registered = GeofencingApi.GEOFENCES.get(id);
                geofences.add(registered != null ? registered : new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
