/*
 * Logs beacon discovery and expiry broadcasts. onReceive matches the intent action against two
 * fixed action strings, unpacks the beacon from the nested bundle in the extras, and logs its id
 * when MainActivity.LOG_ENABLED is set. It shows nothing to the user and keeps no state between
 * calls.
 */
package com.soldavan.adhawk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.adhawk.lib.Beacon;

public class BeaconStatusChangeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = BeaconStatusChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action are ignored, and any action other than the two below passes
        // through without effect.
        if (intent.getAction() != null) {

            if (intent.getAction().equals("com.soldavan.adhawk.lib.action.BEACON_FOUND")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Bundle b = extras.getBundle("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE");
                    // The bundle's class loader must be the one that loaded Beacon before
                    // getParcelable is called, otherwise the parcelled Beacon class cannot be
                    // resolved when the bundle is unpacked.
                    b.setClassLoader(Beacon.class.getClassLoader());
                    Beacon beacon = b.getParcelable("com.soldavan.adhawk.lib.extra.BEACON");
                    if (null != beacon && MainActivity.LOG_ENABLED) {
                        Log.i(LOG_TAG, "new beacon detected id=" + beacon.getId());
                    }
                }
            } else if (intent.getAction().equals("com.soldavan.adhawk.lib.action.BEACON_EXPIRED")) {
                if (intent.getExtras() != null) {
                    Bundle b = intent.getBundleExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE");
                    b.setClassLoader(Beacon.class.getClassLoader());
                    Beacon beacon = b.getParcelable("com.soldavan.adhawk.lib.extra.BEACON");
                    if (null != beacon && MainActivity.LOG_ENABLED) {
                        Log.i(LOG_TAG, "beacon expired id=" + beacon.getId());
                    }
                }
            }
        }
    }

}
