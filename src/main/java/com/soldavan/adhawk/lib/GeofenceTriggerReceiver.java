/*
 * Reacts to geofence transition broadcasts by keeping a process-wide set of entered geofence ids.
 * A beacon scan service runs while that set is non-empty. Enter events add the triggering ids and
 * start the service; exit events remove them and stop it once none remain. The scan class is
 * chosen on each broadcast by whether the device reports Bluetooth LE, so start and stop name the
 * same class on a given device.
 */
package com.soldavan.adhawk.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Geo-fence trigger broadcast receiver
 * 
 */
public class GeofenceTriggerReceiver extends WakefulBroadcastReceiver {
	/**
	 * Static, so it outlives each receiver instance; the system makes a new one per broadcast. The
	 * entries are geofence request ids, which GeofenceService sets to beacon ids.
	 */
	public static final Set<String> ACTIVE_ID_LIST = Collections.synchronizedSet(new HashSet<String>());

	private static final String LOG_TAG = GeofenceTriggerReceiver.class.getSimpleName();
	private final Boolean LOG_ENABLED = false;

	/**
	 * Set on every onReceive before handleIntent uses it.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (LOG_ENABLED)
			Log.i(LOG_TAG, "geofence trigger broadcast received");
		mContext = context;
		handleIntent(intent);
	}

	protected void handleIntent(Intent intent) {
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		if (geofencingEvent != null) {

			// Test for error
			if (geofencingEvent.hasError()) {
				if (LOG_ENABLED) {
					int errorCode = geofencingEvent.getErrorCode();
					Log.e(LOG_TAG, "geofence trigger intent error id=" + errorCode);
				}
			} else {
				Intent scanIntent;
				if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					if (LOG_ENABLED) Log.i(LOG_TAG, "using BLE");
					scanIntent = new Intent(mContext, BeaconScanServiceLe.class);
				} else {
					if (LOG_ENABLED) Log.i(LOG_TAG, "using non-BLE");
					scanIntent = new Intent(mContext, BeaconScanServiceClassic.class);
				}
				// Get the transition type
				if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
					List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();
					List<String> triggerIds = getTriggerIds(triggerList);

					// Collections.synchronizedSet locks on the set itself, so this block holds the
					// same monitor as the set's own methods.
					synchronized (ACTIVE_ID_LIST) {
						ACTIVE_ID_LIST.addAll(triggerIds);
					}
					for (String id : triggerIds) {
						if (LOG_ENABLED)
							Log.i(LOG_TAG, "geofence trigger enter detected id=" + id);
					}
					// Called on every enter while any id is active; a service that is already
					// running just receives another start command.
					if (ACTIVE_ID_LIST.size() > 0) {
						mContext.startService(scanIntent);
					}

				} else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
					List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();
					List<String> triggerIds = getTriggerIds(triggerList);
					synchronized (ACTIVE_ID_LIST) {
						ACTIVE_ID_LIST.removeAll(triggerIds);
					}
					for (String id : triggerIds) {
						if (LOG_ENABLED)
							Log.i(LOG_TAG, "geofence trigger exit detected id=" + id);
					}
					// Stops only after the last active geofence is exited. Example: inside A and
					// B, leaving A keeps scanning, then leaving B stops it.
					if (ACTIVE_ID_LIST.size() == 0) {
						mContext.stopService(scanIntent);
					}
				}
			}
		}
	}

	private List<String> getTriggerIds(List<Geofence> triggerList) {
		List<String> triggerIds = new ArrayList<String>();
		for (Geofence gf : triggerList) {
			triggerIds.add(gf.getRequestId());
		}
		return triggerIds;
	}

	/**
	 * Matches only BeaconScanServiceLe, not the classic scan service.
	 */
	private boolean isBluetoothServiceActive() {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BeaconScanServiceLe.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
