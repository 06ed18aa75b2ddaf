/*
 * Stand-in for Google Cloud Messaging's InstanceID (com.google.android.gms.iid), written for this project
 * for RegistrationIntentService: one push token per install, a random UUID-based token made on the first
 * call and kept in the app's SharedPreferences; every later call gives the same token. No network.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "instance_id_stand_in";
    private static final String PREF_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(PREF_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_TOKEN, token).commit();
            }
            return token;
        }
    }
}
