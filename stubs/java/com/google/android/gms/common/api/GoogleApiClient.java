/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), written for this
 * project from its callers LocationService and GeofenceService. The stand-in host is always reachable:
 * connecting succeeds.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient() {
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /** The stand-in connection holds nothing to release. */
    public void disconnect() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Every API is served by the stand-in host. */
        public Builder addApi(Api api) {
            return this;
        }

        /** Only blockingConnect is used, so the callbacks are never called. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
