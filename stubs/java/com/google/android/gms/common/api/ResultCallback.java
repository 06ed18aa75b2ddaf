/*
 * Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api), written for this
 * project from its caller GeofenceService.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
