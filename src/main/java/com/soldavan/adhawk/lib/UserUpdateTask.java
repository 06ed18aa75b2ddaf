/*
 * Sends a changed user to the Player API in the background and stores the id in the server's reply
 * under User.USER_PREF_TAG in default shared preferences. It reads the API key the same way as
 * user creation, from the manifest meta-data com.soldavan.adhawk.API_KEY.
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

public class UserUpdateTask
        extends AsyncTask<com.soldavan.playerapi.beacon.User, Void, com.soldavan.playerapi.beacon.User> {
    private static final String LOG_TAG = UserUpdateTask.class.getSimpleName();
    private final Boolean LOG_ENABLED = false;

    private final Context context;

    public UserUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected com.soldavan.playerapi.beacon.User doInBackground(com.soldavan.playerapi.beacon.User... user) {
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            if(LOG_ENABLED) Log.w(LOG_TAG, e);
            // Cancelling makes AsyncTask skip onPostExecute, so the stored preference stays
            // unchanged.
            cancel(true);
            return null;
        }

        Bundle bundle = app.metaData;
        final String playerApiKey = bundle.getString("com.soldavan.adhawk.API_KEY");

        final PlayerApiClient client = new PlayerApiClient.Builder()
                .setAuthKey(playerApiKey)
                .build();

        com.soldavan.playerapi.beacon.User updatedUser = null;
        try {
            // The update is addressed by the user's own id, so user[0] must already carry the id a
            // create call assigned.
            updatedUser = client.updateUser(user[0].getId(), user[0]);
        } catch (Exception e) {
            if(LOG_ENABLED) Log.w(LOG_TAG, e);
            // On any failure the task is cancelled, so onPostExecute does not run and the stored
            // id is left as it was.
            cancel(true);
        }
        return updatedUser;
    }
    @Override
    protected void onPostExecute(com.soldavan.playerapi.beacon.User user) {
        super.onPostExecute(user);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the id from the server's reply rather than the one sent, overwriting the stored
        // value.
        editor.putString(User.USER_PREF_TAG, user.getId());
        editor.apply();

        if(LOG_ENABLED) Log.d(LOG_TAG, "user updated: " + user.getId());
    }
}
