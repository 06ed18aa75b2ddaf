/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), written for
 * this project from its caller MainActivity. The stand-in host is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error arises here, so none is resolvable by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** No error arises here, so there is no dialog for one. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
