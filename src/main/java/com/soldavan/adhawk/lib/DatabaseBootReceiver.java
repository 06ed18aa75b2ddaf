/*
 * Handles the incoming broadcast by starting LocationService under a wake lock with the
 * start-update extra, unless the start-on-boot preference has been turned off. When that
 * preference was never set, it counts as on.
 */
package com.soldavan.adhawk.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class DatabaseBootReceiver extends WakefulBroadcastReceiver {
	public static final String BEACON_START_ON_BOOT = "beacon_start_on_boot";
	public static final String BEACON_UPDATE_INTERVAL = "beacon_update_interval";
	private static final String LOG_TAG = DatabaseBootReceiver.class.getSimpleName();
	private final Boolean LOG_ENABLED = false;

	@Override
	public void onReceive(Context context, Intent intent) {		
		if (LOG_ENABLED) Log.i(LOG_TAG, "database update broadcast received");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(BEACON_START_ON_BOOT, true)) {
			if (LOG_ENABLED) Log.i(LOG_TAG, "database update enabled");
			// startWakefulService holds a wake lock while the service starts; the lock is released
			// when the started intent is passed to completeWakefulIntent.
			startWakefulService(context, getLocationUpdateIntent(context));
		} else {
			if (LOG_ENABLED) Log.i(LOG_TAG, "database update disabled");
		}
	}

	private Intent getLocationUpdateIntent(Context context) {
		Intent locIntent = new Intent(context, LocationService.class);
		locIntent.putExtra("com.soldavan.adhawk.lib.LOCATION_UPDATE_EXTRA", LocationService.START_UPDATE);
		return locIntent;
	}

}
