/*
 * Does three kinds of work, chosen by the LOCATION_UPDATE_EXTRA code. A location delivery
 * (UPDATED) or a RETRY asks the remote player API for beacons near that location and stores those
 * matching the configured regions in RevelDAO. It then broadcasts UPDATE_ALL so GeofenceService
 * rebuilds the geofences. START_UPDATE and STOP_UPDATE connect to Play Services and register or
 * unregister fused location updates that are delivered back to this service. A failed beacon query
 * schedules a RETRY alarm thirty minutes later that carries the same location.
 */
package com.soldavan.adhawk.lib;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.soldavan.playerapi.PlayerApiClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The background beacon location update service. On a new device location it
 * queries the nearby beacons, stores them and triggers a geofence update.
 * 
 * The service also starts and stops the location updates.
 * 
 */
public class LocationService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	public final static int UPDATED = 0;
	public final static int START_UPDATE = 1;
	public final static int STOP_UPDATE = 2;
	public final static int RETRY = 3;

	public static final String LOCATION_UPDATE_EXTRA = "com.soldavan.adhawk.lib.LOCATION_UPDATE_EXTRA";

	private static final String LOG_TAG = LocationService.class.getSimpleName();
	private final Boolean LOG_ENABLED = false;

	/**
	 * Upper bound in milliseconds for blockingConnect.
	 */
	private static final long TIME_OUT = 5000;

	/**
	 * LocationRequest takes the displacement in meters and both intervals in milliseconds, so
	 * updates arrive about every 60 s and no faster than every 40 s.
	 */
	private static float SMALLEST_DISPLACEMENT = 8046.72f;
	private static long FASTEST_INTERVAL = 40000;
	private static long INTERVAL = 60000;
	private GoogleApiClient googleApiClient;

	public LocationService() {
		super(LOG_TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Reads the location under the key the retry intent also uses; a LocationResult from fused
		// updates overrides it below.
		Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
		// Intents from getLocationUpdateIntent carry no extra, so fused deliveries default to
		// UPDATED.
		int update = intent.getIntExtra(LOCATION_UPDATE_EXTRA, UPDATED);
		if (LocationResult.hasResult(intent)) {
			LocationResult locationResult = LocationResult.extractResult(intent);
			location = locationResult.getLastLocation();
		}

		// May be null; each use then falls back to an IConstants default or skips region
		// filtering.
		BeaconClient bc = BeaconClient.fromPreferences(this);
		if (update == UPDATED || update == RETRY) {
			if (location != null) {
				String msg = "Updated Location: " + Double.toString(location.getLatitude()) + ","
						+ Double.toString(location.getLongitude());
				if (LOG_ENABLED) Log.i(LOG_TAG, msg);

				RevelDAO db = RevelDAO.getInstance(this);
				// Runs before the query, so it takes effect even when the query fails.
				db.deactivateOrphanBeacons();

				// create the client and do the query
				ApplicationInfo app;
				try {
					app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					if (LOG_ENABLED)
						Log.w(LOG_TAG, e);
					return;
				}
				Bundle b = app.metaData;

				// The API key is read from the manifest meta-data entry
				// com.soldavan.adhawk.API_KEY.
				PlayerApiClient client = new PlayerApiClient.Builder().setAuthKey(b.getString("com.soldavan.adhawk.API_KEY")).build();

				try {
					// The search radius is the client's setting, or DEFAULT_LOCATION_RADIUS (10 ×
					// 1609.34 = 16093.4) when there is no client.
					List<? extends com.soldavan.playerapi.beacon.Beacon> beacons = client.getBeacons(location.getLatitude(), location
							.getLongitude(), null == bc ? IConstants.DEFAULT_LOCATION_RADIUS : bc.getLocationRadius());

					// Reached only after getBeacons returns, so a failed query leaves the inactive
					// beacons in place.
					db.removeAllInactiveBeacons();
					for (com.soldavan.playerapi.beacon.Beacon beacon : beacons) {
						// only respect the configured regions; matching any one of them is enough
						boolean filteredUuid = false;
						if (null != bc) {
							for (Region region : bc.getRegions()) {
								// Reset for each region, so the loop breaks at the first region
								// that matches, and otherwise the last region decides.
								filteredUuid = false;
								if (region.getUuid() != null && !region.getUuid().equalsIgnoreCase(beacon.getUuid()))
									filteredUuid = true;
								// A null or non-numeric major makes parseInt throw, and the catch
								// leaves the flag unchanged, so that field filters nothing.
								try {
									if (region.getMajor() > 0 && region.getMajor() != Integer.parseInt(beacon.getMajor()))
										filteredUuid = true;
								} catch (Exception e) {
									// ignore null major errors
								}
								try {
									if (region.getMinor() > 0 && region.getMinor() != Integer.parseInt(beacon.getMinor()))
										filteredUuid = true;
								} catch (Exception e) {
									// ignore null minor errors
								}
								if (!filteredUuid)
									break;
							}
						}
						if (!filteredUuid && db.updateOrInsertBeacon(new Beacon(beacon)) != -1) {
							if (LOG_ENABLED)
								Log.i(LOG_TAG, "new beacon added id=" + beacon.getId());
						}
					}

					// create the geofence triggers
					Intent updateIntent = new Intent(this, GeofenceUpdateReceiver.class);
					// UPDATE_ALL makes GeofenceService rebuild every geofence from the database
					// just updated.
					updateIntent.putExtra(GeofenceUpdateReceiver.GEOFENCE_UPDATE_EXTRA, GeofenceUpdateReceiver.UPDATE_ALL);
					sendBroadcast(updateIntent);

					if (LOG_ENABLED)
						Log.i(LOG_TAG, "geofence update broadcast sent");

				} catch (Exception e) {
					// Any exception from the query or the database writes lands here.
					if (LOG_ENABLED) Log.w(LOG_TAG, "BeaconUpdateTask failed, will retry in 30 minutes");
					PendingIntent scanIntent = getLocationRetryIntent(intent, location);
					AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// Cancelling first leaves at most one retry alarm pending; the delay is 30 ×
					// 60 × 1000 = 1,800,000 ms.
					alarmMgr.cancel(scanIntent);
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30 * 60 * 1000, scanIntent);
				}
			}
		} else if (update == START_UPDATE || update == STOP_UPDATE) {
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
				if (LOG_ENABLED)
					Log.e(LOG_TAG, "unable to access play services");
				DatabaseBootReceiver.completeWakefulIntent(intent);
				return;
			}

			// If the connection is not made within TIME_OUT, nothing is registered or removed, and
			// the wakelock is still released below.
			ConnectionResult result = googleApiClient.blockingConnect(TIME_OUT, TimeUnit.MILLISECONDS);
			if (result.isSuccess()) {
				if (update == START_UPDATE) {
					final LocationRequest mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
							.setFastestInterval(FASTEST_INTERVAL).setInterval(INTERVAL).setSmallestDisplacement(SMALLEST_DISPLACEMENT);

					LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest,
							getLocationUpdateIntent(intent));
				} else {
					// Builds its PendingIntent the same way as registration: the same component
					// with request code 0.
					LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, getLocationUpdateIntent(intent));
				}
			}
		}

		// release the wakelock
		DatabaseBootReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Get a pending intent to wake up the service in case of failure
	 */
	private PendingIntent getLocationRetryIntent(Intent intent, Location location) {
		Intent updateIntent = new Intent(this, LocationService.class);
		updateIntent.putExtra(LOCATION_UPDATE_EXTRA, RETRY);
		if (null != location) {
			updateIntent.putExtra("com.google.android.location.LOCATION", location);
		}
		// FLAG_CANCEL_CURRENT replaces any earlier retry, so the retry carries the latest location
		// extra. Request code 1 keeps it apart from the location update PendingIntent (code 0).
		return PendingIntent.getService(this, 1, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Get a pending intent to wake up the service with location updates
	 */
	private PendingIntent getLocationUpdateIntent(Intent intent) {
		Intent updateIntent = new Intent(this, LocationService.class);
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for this component and request
		// code 0 before creating a new one.
		return PendingIntent.getService(this, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public void onDestroy() {
		// Disconnects the client left connected by blockingConnect.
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

}
