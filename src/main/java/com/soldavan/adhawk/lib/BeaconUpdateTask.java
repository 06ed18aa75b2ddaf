/*
 * Downloads beacon records from the player API and merges them into the local database on a
 * background thread. The API key is read from the app's manifest metadata. With a location, the
 * request is limited to a radius around it; without one, all beacons are fetched. Any exception
 * cancels the task and returns false, and the optional listener receives the outcome exactly once.
 */
package com.soldavan.adhawk.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.soldavan.playerapi.PlayerApiClient;

import java.util.List;

public class BeaconUpdateTask extends AsyncTask<String, Void, Boolean> {
	private static final String LOG_TAG = BeaconUpdateTask.class.getSimpleName();
	private final Boolean LOG_ENABLED = false;

	private Context context;
	private RevelDAO db;
	private Location location;
	private OnTaskCompleted listener;

	public BeaconUpdateTask (Context context, Location location) {
		this.context = context;
		this.location = location;
		db = RevelDAO.getInstance(context);
	}

	public BeaconUpdateTask (Context context, Location location, OnTaskCompleted listener) {
		this.context = context;
		this.location = location;
		this.listener = listener;
		db = RevelDAO.getInstance(context);
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		Bundle bundle;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			if (LOG_ENABLED) Log.w(LOG_TAG, e);
			// Cancelling sends completion to onCancelled instead of onPostExecute, so the listener
			// still receives false.
			this.cancel(true);
			return false;
		}    	
		PlayerApiClient playerApiClient = new PlayerApiClient.Builder().setAuthKey(bundle.getString("com.soldavan.adhawk.API_KEY")).build();
		try
		{
			List<? extends com.soldavan.playerapi.beacon.Beacon> beacons;
			if (location != null)
				beacons = playerApiClient.getBeacons(location.getLatitude(), location.getLongitude(), 16093.4f);
			else
				beacons = playerApiClient.getBeacons();
			for (com.soldavan.playerapi.beacon.Beacon beacon : beacons) {
				// A result other than -1 is logged as an addition; in every case the loop goes on
				// to the next beacon.
				if (db.updateOrInsertBeacon(new Beacon(beacon)) != -1 && LOG_ENABLED) {
					Log.i(LOG_TAG, "new beacon added id=" + beacon.getId());
				}
			}
		}
		catch (Exception e)
		{
			this.cancel(true);
			if (LOG_ENABLED) Log.w(LOG_TAG, e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute (Boolean result) {
		if (listener != null)
			listener.onTaskCompleted(result);
	}	

	@Override
	protected void onCancelled () {
		super.onCancelled();
		if (listener != null)
			listener.onTaskCompleted(false);
	}		

	public interface OnTaskCompleted {
		void onTaskCompleted(boolean result);
	}

}
