/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), written for this
 * project from its caller GeofenceService. The stand-in host answers at once; the callback is run on the
 * main thread, as the host delivers it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
