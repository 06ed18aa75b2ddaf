/*
 * Gives the viewer screens one static call that builds a player API client, wraps a single
 * timestamped affidavit in an AffidavitData and posts it asynchronously. Nothing is returned or
 * retried; success and failure only reach the log.
 */
package com.soldavan.adhawk.viewer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.playerapi.PlayerApiClient;
import com.soldavan.playerapi.device.Affidavit;
import com.soldavan.playerapi.device.AffidavitData;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reports to the player API that a file was shown now, for the viewers.
 */
final class AffidavitPoster {
    private static final String LOG_TAG = AffidavitPoster.class.getSimpleName();

    private AffidavitPoster() {
    }

    /**
     * Posts one affidavit for fileId (the media's revel id) under registrationKey, stamped with
     * the current time. The API key is the manifest meta-data com.soldavan.adhawk.API_KEY, as the
     * library reads it. The post runs asynchronously; failures are only logged.
     */
    static void post(Context context, String registrationKey, final String fileId) {
        ApplicationInfo app;
        try {
            // Without GET_META_DATA the metaData bundle would not be filled in; if the package is
            // not found, the error is logged and no post is made.
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            if (MainActivity.LOG_ENABLED) Log.w(LOG_TAG, e);
            return;
        }
        Bundle bundle = app.metaData;
        // A new client is built on every post, and the key is read again each time.
        PlayerApiClient client = new PlayerApiClient.Builder()
                .setAuthKey(bundle.getString("com.soldavan.adhawk.API_KEY")).build();

        AffidavitData data = new AffidavitData();
        data.registrationKey = registrationKey;
        data.affidavits.add(new Affidavit()
                .setFileId(Integer.parseInt(fileId))
                .setTimestamp(new Date()));

        // The registration key is sent both as the call's first argument and inside the body; the
        // callbacks capture fileId, which is why it is declared final.
        client.postAffidavit(data.registrationKey, data, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                if (MainActivity.LOG_ENABLED) Log.i(LOG_TAG, "affidavit posted file=" + fileId);
            }

            @Override
            public void failure(RetrofitError error) {
                // Logs the underlying cause rather than the RetrofitError itself.
                if (MainActivity.LOG_ENABLED) Log.w(LOG_TAG, error.getCause());
            }
        });
    }
}
