package com.soldavan.adhawk.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * The <code>BroadcastReceiver</code> used for keeping the device awake while
 * the beacon service is registering geofences with Google Play Services.
 * 
 */
public class GeofenceUpdateReceiver extends WakefulBroadcastReceiver {
	public static final String GEOFENCE_UPDATE_EXTRA = "com.soldavan.adhawk.lib.GEOFENCE_UPDATE_EXTRA";
	public static final String GEOFENCE_TRIGGER_ACTION = "com.soldavan.adhawk.lib.action.GEOFENCE_TRIGGER";

	/**
	 * These values go in GEOFENCE_UPDATE_EXTRA. GeofenceService acts on UPDATE_ALL and REMOVE_ALL,
	 * and any other value takes its remove branch.
	 */
	public static final int UPDATE_ALL = 0;
	public static final int ACTIVATE_EXIT = 1;
	public static final int ACTIVATE_ENTER = 2;
	public static final int REMOVE_ALL = 3;

	private static final String LOG_TAG = GeofenceUpdateReceiver.class.getSimpleName();
	private final Boolean LOG_ENABLED = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (LOG_ENABLED)
			Log.i(LOG_TAG, "geofence update broadcast received");

		// Explicitly provide the implementation's classname to ensure that the
		// Intent's
		// component is set.
		ComponentName comp = new ComponentName(context.getPackageName(), GeofenceService.class.getName());

		// startWakefulService holds a wakelock until GeofenceService calls completeWakefulIntent
		// with this intent.
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
