/*
 * Handles a beacon expiration broadcast. It marks the beacon inactive in the local database, drops
 * its non-starred coupons and posts an exit ping with the dwell time to the player API. It then
 * either cancels a found alarm still pending for the beacon or rebroadcasts the beacon as expired.
 * The API key comes from the app manifest meta-data and the user tag from default shared
 * preferences.
 */
package com.soldavan.adhawk.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldavan.playerapi.PlayerApiClient;
import com.soldavan.playerapi.beacon.PingData;
import com.soldavan.playerapi.device.PingType;

import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BeaconExpirationReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = BeaconExpirationReceiver.class.getSimpleName();
    private final Boolean LOG_ENABLED = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // TODO: Check to ensure this is a valid Intent and return if not
        if (extras != null) {
            RevelDAO dao = RevelDAO.getInstance(context);
            // If the bundle or the beacon inside it is missing, the receiver returns without
            // touching the database or sending anything.
            Bundle b = extras.getBundle("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE");
            if(b==null){
                return;
            }
            final Beacon beacon = b.getParcelable("com.soldavan.adhawk.lib.extra.BEACON");
            if(beacon==null){
                return;
            }
            if (LOG_ENABLED)
                Log.i(LOG_TAG, "beacon expiration received id=" + beacon.getId());
            // The database update and coupon removal run before the package lookup, so they stay
            // applied even when that lookup fails and the method returns early.
            beacon.setActive(false);
            dao.updateBeacon(beacon);
            dao.removeAllNonStarredCouponsByBeacon(beacon.getId());
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            ApplicationInfo appInfo;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (final PackageManager.NameNotFoundException e) {
                if (LOG_ENABLED)
                    Log.w(LOG_TAG, e);
                // On this early return no ping is posted and neither the cancel nor the expired
                // broadcast happens.
                return;
            }
            Bundle bundle = appInfo.metaData;
            PlayerApiClient client = new PlayerApiClient.Builder()
                    .setAuthKey(bundle.getString("com.soldavan.adhawk.API_KEY")).build();

            PingData pingPost = new PingData();
            // Both flags are merged into one state value with a bitwise OR, so the server sees an
            // exit and an alive ping together.
            pingPost.setState(PingType.BEACON_EXIT.getValue() | PingType.ALIVE.getValue());
            // Dwell is the current time in milliseconds minus the beacon's active start; for
            // example, a start of 1,000,000 and a current time of 1,090,000 give 90,000.
            pingPost.setDwell(Calendar.getInstance().getTimeInMillis() - beacon.getActiveTimeStart());
            pingPost.setRegistrationKey(beacon.getRegistrationKey());
            // The user id is null when no user tag has been stored yet.
            pingPost.setUserId(sharedPreferences.getString("user_pref_tag", null));
            // The post runs asynchronously, and a failure is only logged when LOG_ENABLED is set,
            // so the rest of the method never waits on it.
            client.postBeaconPing(pingPost.getRegistrationKey(), pingPost.getState(), pingPost, new Callback<Response>() {
                public void success(Response result, Response response) {
                }

                public void failure(RetrofitError error) {
                    if (LOG_ENABLED)
                        Log.w(LOG_TAG, error.getCause());
                }
            });
            
            // Cancel a pending alarm for this beacon if one exists, otherwise broadcast the expiration
            Intent beaconDeactivatedIntent = new Intent();
            beaconDeactivatedIntent.setAction("com.soldavan.adhawk.lib.action.BEACON_FOUND");
            Bundle beaconBundle = new Bundle();
            // Setting the class loader lets receivers unparcel the Beacon from this bundle.
            beaconBundle.setClassLoader(Beacon.class.getClassLoader());
            beaconBundle.putParcelable("com.soldavan.adhawk.lib.extra.BEACON", beacon);
            beaconDeactivatedIntent.putExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE", beaconBundle);
            // FLAG_NO_CREATE returns an existing PendingIntent only if one matches the request
            // code (the beacon's internal id), an intent with the BEACON_FOUND action and the found
            // alarm's FLAG_ONE_SHOT; once that alarm has fired, there is none.
            // Otherwise it returns null. Extras are not part of that match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, beacon.getInternalId(),
                    beaconDeactivatedIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT
                            | PendingIntent.FLAG_ONE_SHOT);
            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            } else {
                // The same intent and beacon bundle are reused with only the action switched, so
                // expired receivers get the updated inactive beacon.
                beaconDeactivatedIntent.setAction("com.soldavan.adhawk.lib.action.BEACON_EXPIRED");
                context.sendBroadcast(beaconDeactivatedIntent);
            }
        }
    }
}
