/*
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents), written for this project from
 * its caller MainActivity. App-event analytics are not rebuilt: both calls do nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
