/*
 * Fetches a device's schedule list off the main thread and hands it to a listener. doInBackground
 * reads the API key from the app's manifest metadata, builds a PlayerApiClient, and requests the
 * schedule for the device key given as the first execute argument. onPostExecute then passes the
 * list to the listener on the UI thread. A failing remote call yields an empty list instead of an
 * exception.
 */
package com.soldavan.adhawk.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.soldavan.playerapi.PlayerApiClient;
import com.soldavan.playerapi.device.SoldaVan;
import com.soldavan.playerapi.device.Schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous task to retrieve schedules from Playerapi
 */
public class ScheduleUpdateTask extends AsyncTask<String, Void, List<Schedule>> {
    private static final String LOG_TAG = ScheduleUpdateTask.class.getSimpleName();
    /**
     * Logging is switched off, so every Log call below is skipped.
     */
    private final Boolean LOG_ENABLED = false;

    private Context context;
    private OnTaskCompleted listener;

    public ScheduleUpdateTask(Context context, OnTaskCompleted listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<Schedule> doInBackground(String... params) {
        // execute must be given at least one argument; with none, indexing params[0] throws.
        String key = params[0];

        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            if(LOG_ENABLED) Log.w(LOG_TAG, e);
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the listener is
            // not notified on this path.
            cancel(true);
            return new ArrayList<>();
        }

        // Requires the manifest to declare the com.soldavan.adhawk.API_KEY meta-data; metaData is
        // null when the application declares none.
        Bundle bundle = app.metaData;
        final String playerApiKey = bundle.getString("com.soldavan.adhawk.API_KEY");

        final PlayerApiClient client = new PlayerApiClient.Builder()
                .setAuthKey(playerApiKey)
                .build();

        List<Schedule> mediaSchedules;
        try {
            SoldaVan device = client.getDeviceSchedule(key);
            mediaSchedules = device.getSchedules();
        } catch (Exception e) {
            if(LOG_ENABLED) Log.w(LOG_TAG, e);
            // Any exception ends up here, so the listener cannot tell a failed call from a device
            // with no schedules.
            mediaSchedules = new ArrayList<>();
        }

        return mediaSchedules;
    }

    @Override
    protected void onPostExecute(List<Schedule> mediaSchedules) {
        // Runs on the UI thread; the listener given to the constructor must be non-null.
        listener.onTaskCompleted(mediaSchedules);
    }

    public interface OnTaskCompleted {
        void onTaskCompleted(List<Schedule> mediaSchedules);
    }
}
