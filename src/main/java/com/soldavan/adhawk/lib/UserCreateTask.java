/*
 * Registers a user with the Player API in the background, then saves the id the server returns in
 * the default shared preferences under User.USER_PREF_TAG. The API key comes from the manifest
 * meta-data com.soldavan.adhawk.API_KEY, which must be present.
 */
package com.soldavan.adhawk.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldavan.playerapi.PlayerApiClient;

public class UserCreateTask
        extends AsyncTask<com.soldavan.playerapi.beacon.User, Void, com.soldavan.playerapi.beacon.User> {
    private static final String LOG_TAG = UserCreateTask.class.getSimpleName();
    private final Boolean LOG_ENABLED = false;

    private final Context context;

    public UserCreateTask(Context context) {
        this.context = context;
    }

    @Override
    protected com.soldavan.playerapi.beacon.User doInBackground(com.soldavan.playerapi.beacon.User... user) {
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            if(LOG_ENABLED) Log.w(LOG_TAG, e);
            // Cancelling makes AsyncTask skip onPostExecute, so no id is written.
            cancel(true);
            return null;
        }

        Bundle bundle = app.metaData;
        final String playerApiKey = bundle.getString("com.soldavan.adhawk.API_KEY");

        final PlayerApiClient client = new PlayerApiClient.Builder()
                .setAuthKey(playerApiKey)
                .build();

        com.soldavan.playerapi.beacon.User createdUser = null;
        try {
            // Only the first user argument is sent; any others are ignored.
            createdUser = client.createUser(user[0]);
        } catch (Exception e) {
            if(LOG_ENABLED) Log.w(LOG_TAG, e);
            // After cancel, the null returned below is discarded and onPostExecute never runs.
            cancel(true);
        }
        return createdUser;
    }
    @Override
    protected void onPostExecute(com.soldavan.playerapi.beacon.User user) {
        super.onPostExecute(user);


        // Runs on the UI thread. apply writes in the background and replaces any id stored earlier
        // under the same key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(User.USER_PREF_TAG, user.getId());
        editor.apply();

        if(LOG_ENABLED) Log.d(LOG_TAG, "user created: " + user.getId());
    }
}
