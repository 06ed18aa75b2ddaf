/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), written for this
 * project from its callers (MainActivity, LocationService, GeofenceService). The stand-in host always
 * answers SUCCESS.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
