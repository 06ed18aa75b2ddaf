/*
 * Runs once per start on the IntentService worker thread: it fetches a push token, stores it,
 * sends the profile to the server and records under "sent_token_to_server" whether all of that
 * succeeded. The closing broadcast goes out on success and on failure alike, so a listener must
 * read that flag to learn the outcome.
 */
package com.soldavan.adhawk.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.activity.ProfileActivity;
import com.soldavan.adhawk.lib.BeaconClient;

/**
 * Gets the push token, keeps it under "gcm_token", sends it with the user's profile to the server
 * and tells MainActivity through the local broadcast "registration_complete".
 */
public class RegistrationIntentService extends IntentService {

    private static final String LOG_TAG = RegistrationIntentService.class.getSimpleName();

    private static final Boolean LOG_ENABLED = false;

    public RegistrationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is acceptable on this worker thread; a failure
            // here or in updateUser jumps straight to the catch.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if (LOG_ENABLED) {
                Log.i(LOG_TAG, "push token: " + token);
            }
            prefs.edit().putString("gcm_token", token).apply();

            BeaconClient.updateUser(ProfileActivity.buildUser(this), getApplicationContext());

            // The flag turns true only once updateUser has returned without throwing.
            prefs.edit().putBoolean("sent_token_to_server", true).apply();
        } catch (Exception e) {
            if (LOG_ENABLED) {
                Log.w(LOG_TAG, e);
            }
            // Any exception leaves the flag false; a token already saved above stays in
            // preferences.
            prefs.edit().putBoolean("sent_token_to_server", false).apply();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registration_complete"));
    }
}
