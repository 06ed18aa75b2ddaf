/*
 * Registers or removes Play Services geofences for stored beacons, one queued intent at a time on
 * the IntentService worker thread. onHandleIntent reads the operation code from the intent. It
 * builds either the geofence list from the RevelDAO beacons or the list of ids to remove, then
 * connects the GoogleApiClient synchronously and sends the add or remove request. Added geofences
 * report transitions through a broadcast PendingIntent with GEOFENCE_TRIGGER_ACTION. The
 * operation, the lists and that intent live in fields set in onCreate and onHandleIntent.
 */
package com.soldavan.adhawk.lib;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.soldavan.playerapi.beacon.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Geofence configuration service
 * 
 */
public class GeofenceService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String LOG_TAG = GeofenceService.class.getSimpleName();
	/**
	 * Every log call here is guarded by this flag, so while it is false nothing is logged.
	 */
	private final Boolean LOG_ENABLED = false;

	private GoogleApiClient googleApiClient;
	private PendingIntent transitionIntent;
	private RevelDAO db;
	/**
	 * Starts empty in onCreate and is replaced on each UPDATE_ALL, so the size check before adding
	 * never sees null.
	 */
	private List<Geofence> currentGeofences;
	/**
	 * Filled only by REMOVE_ALL; its contents stay for later intents handled by the same service
	 * instance.
	 */
	private List<String> removeGeofences;
	private BeaconClient beaconClient;

	/**
	 * Placeholder until the first intent with extras overwrites it; -999 matches none of the
	 * GeofenceUpdateReceiver operation codes.
	 */
	private int operation = -999;

	public GeofenceService() {
		super(LOG_TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		db = RevelDAO.getInstance(this);
		currentGeofences = new ArrayList<Geofence>();
		removeGeofences = new ArrayList<String>();

		// Only built here; onHandleIntent connects it with blockingConnect and onDestroy
		// disconnects it.
		googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		// May be null; the radius code then falls back to IConstants.DEFAULT_GEOFENCE_RADIUS.
		beaconClient = BeaconClient.fromPreferences(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 for an absent key, so an intent without this extra is
			// handled as UPDATE_ALL.
			operation = extras.getInt(GeofenceUpdateReceiver.GEOFENCE_UPDATE_EXTRA);
			// pending intent required for adding geofences
			if (operation == GeofenceUpdateReceiver.UPDATE_ALL) {
				transitionIntent = getGeofenceTransitionPendingIntent(this, beaconClient);
			}

			// Checked before any database work, so without Play Services the intent ends early and
			// the wakelock is still released.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
				if (LOG_ENABLED)
					Log.e(LOG_TAG, "unable to access play services");
				GeofenceUpdateReceiver.completeWakefulIntent(intent);
				return;
			}

			// ACTIVATE_EXIT and ACTIVATE_ENTER match no case, so both lists keep their previous
			// contents.
			switch (operation) {
			case GeofenceUpdateReceiver.UPDATE_ALL:
				currentGeofences = updateAll();
				break;
			case GeofenceUpdateReceiver.REMOVE_ALL:
				removeGeofences = db.getBeaconRevelIds();
				break;
			}

			// Blocks the worker thread for up to 5000 ms; if the connection fails, no request is
			// sent and control falls through to releasing the wakelock.
			ConnectionResult result = googleApiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
			if (result.isSuccess()) {
				if (operation == GeofenceUpdateReceiver.UPDATE_ALL) {
					if (currentGeofences.size() > 0) {
						// The callback runs asynchronously and only logs, so the wakelock below is
						// released without waiting for the result.
						PendingResult<Status> status = LocationServices.GeofencingApi.addGeofences(googleApiClient, currentGeofences,
								transitionIntent);
						status.setResultCallback(new ResultCallback<Status>() {
							@Override
							public void onResult(Status status) {
								if (status.isSuccess()) {
									if (LOG_ENABLED)
										Log.i(LOG_TAG, "geofences add success");
								} else {
									if (LOG_ENABLED)
										Log.e(LOG_TAG, "geofences add failure");
								}
							}
						});
					}
				} else {
					// Every operation other than UPDATE_ALL reaches this branch. ACTIVATE_EXIT or
					// ACTIVATE_ENTER therefore remove whatever this list still holds: nothing
					// after onCreate, or the ids from an earlier REMOVE_ALL in the same instance.
					if (removeGeofences.size() > 0) {
						PendingResult<Status> status = LocationServices.GeofencingApi.removeGeofences(googleApiClient, removeGeofences);
						status.setResultCallback(new ResultCallback<Status>() {
							@Override
							public void onResult(Status status) {
								if (status.isSuccess()) {
									if (LOG_ENABLED)
										Log.i(LOG_TAG, "geofences remove success");
								} else {
									if (LOG_ENABLED)
										Log.e(LOG_TAG, "geofences remove failure");
								}
							}
						});
					}
				}
			}

			// release the wakelock
			GeofenceUpdateReceiver.completeWakefulIntent(intent);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with blockingConnect in onHandleIntent; an IntentService stops itself once its
		// queue is empty.
		googleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// not used
	}

	@Override
	public void onConnectionSuspended(int i) {
		// not used
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (LOG_ENABLED) Log.w(LOG_TAG, "Google Play Services connection failed: " + connectionResult.toString());
	}

	/**
	 * Create new geofences from the given beacon
	 * 
	 * @param transitionType the geofence transition types to monitor
	 */
	private List<Geofence> createGeofences(Beacon beacon, int transitionType) {
		if (LOG_ENABLED)
			Log.i(LOG_TAG, "creating geofences");
		List<Geofence> geofences = new ArrayList<Geofence>();

		Location loc = beacon.getLocation();
		// A coordinate of exactly 0 on either axis counts as missing, so a beacon at latitude 0,
		// longitude 10 yields an empty list.
		if (loc != null && loc.getLongitude() != 0 && loc.getLatitude() != 0) {
			float radius;
			if (beaconClient == null) {
				radius = IConstants.DEFAULT_GEOFENCE_RADIUS;
			} else {
				radius = beaconClient.getGeofenceRadius();
			}
			
			// The request id is the beacon id, which GeofenceTriggerReceiver reads back from
			// triggering geofences; NEVER_EXPIRE keeps the fence until it is removed.
			Geofence geofence = new Geofence.Builder().setRequestId(beacon.getId()).setTransitionTypes(transitionType)
					.setCircularRegion(loc.getLatitude(), loc.getLongitude(), radius).setExpirationDuration(Geofence.NEVER_EXPIRE)
					.build();
			geofences.add(geofence);

			if (LOG_ENABLED)
				Log.i(LOG_TAG, "type: " + transitionType + " transition geofence added id=" + geofence.getRequestId() + " radius="
						+ radius);
		} else {
			if (LOG_ENABLED)
				Log.w(LOG_TAG, "geofence has no location data id=" + beacon.getId());
		}
		// Holds zero or one geofence.
		return geofences;
	}

	/**
	 * Example: beacons with a null location, with (0, 5) and with (40.1, -75.2) give one
	 * enter-and-exit geofence. The first is skipped silently; the second is skipped with a
	 * warning.
	 */
	private List<Geofence> updateAll() {
		if (LOG_ENABLED)
			Log.i(LOG_TAG, "updating all geofences");
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (Beacon beacon : db.getBeacons()) {
			Location loc = beacon.getLocation();
			if (loc != null) {
				float radius;
				if (beaconClient == null) {
					radius = IConstants.DEFAULT_GEOFENCE_RADIUS;
				} else {
					radius = beaconClient.getGeofenceRadius();
				}
				if (loc.getLongitude() != 0 && loc.getLatitude() != 0) {
					Geofence geofence = new Geofence.Builder().setRequestId(beacon.getId())
							.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
							.setCircularRegion(loc.getLatitude(), loc.getLongitude(), radius).setExpirationDuration(Geofence.NEVER_EXPIRE)
							.build();
					geofences.add(geofence);
					if (LOG_ENABLED)
						Log.i(LOG_TAG, "geofence added id=" + geofence.getRequestId() + " radius=" + radius);
				} else {
					if (LOG_ENABLED)
						Log.w(LOG_TAG, "geofence has no location data id=" + beacon.getId());
				}
			}
		}

		return geofences;
	}

	private PendingIntent getGeofenceTransitionPendingIntent(Context context, BeaconClient beaconClient) {
		Intent intent = new Intent(GeofenceUpdateReceiver.GEOFENCE_TRIGGER_ACTION);
		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse the existing matching
		// PendingIntent rather than creating a separate one.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
