/*
 * Turns a beacon broadcast into a system notification. onReceive sets up the shared ImageLoader
 * and reads the beacon from the intent's nested bundle. It builds the title and text from the
 * beacon's name, or from #title:...# and #content:...# markers in its tags, then applies
 * vibration, LED colour and sound from the user's preferences. The beacon's internal id is both
 * the notification id and the pending intent's request code, so a later broadcast for the same
 * beacon replaces its earlier notification. A beacon with active media gets its notification from
 * the image loader's callback with the thumbnail attached; otherwise it is posted at once.
 */
package com.soldavan.adhawk.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.Media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = NotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The ImageLoader singleton is given an in-memory caching configuration here, before the
        // loadImage call further down uses it.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        // These preferences hold the profile values substituted into placeholders and the vibrate,
        // LED and sound settings read below.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());

        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            Bundle b = extras.getBundle("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE");
            b.setClassLoader(Beacon.class.getClassLoader());
            final Beacon beacon = (Beacon) b.getParcelable("com.soldavan.adhawk.lib.extra.BEACON");
            if (beacon != null) {

                // These defaults stay when the beacon has no tags or its tags lack the markers.
                String title = "Beacon Detected!";
                String content = beacon.getName() + " detected!";

                if (beacon.getTags() != null) {
                    //check if beacon has custom tags. If so, replace content and set as notification
                    Pattern titleRegex = Pattern.compile("#title:(.*?)#");
                    Matcher m = titleRegex.matcher(beacon.getTags());
                    // If a marker occurs more than once, the last match wins: tags
                    // "#title:A##title:B#" give the title "B". The lazy (.*?) stops at the first
                    // closing #, so a title or text cannot itself contain #.
                    while (m.find()) {
                        title = m.group(1);
                    }

                    Pattern contentRegex = Pattern.compile("#content:(.*?)#");
                    Matcher m2 = contentRegex.matcher(beacon.getTags());
                    while (m2.find()) {
                        content = m2.group(1);
                    }

                    // Placeholders are filled from the stored profile, and an unset preference
                    // replaces its placeholder with an empty string. Substitution only runs when
                    // the beacon has tags, so the default title and text are never processed.
                    title = title.replace("{{user.name}}", prefs.getString("username", ""));
                    title = title.replace("{{user.email}}", prefs.getString("email", ""));
                    title = title.replace("{{user.gender}}", prefs.getString("gender", ""));
                    title = title.replace("{{user.phone}}", prefs.getString("phone", ""));

                    content = content.replace("{{user.name}}", prefs.getString("username", ""));
                    content = content.replace("{{user.email}}", prefs.getString("email", ""));
                    content = content.replace("{{user.gender}}", prefs.getString("gender", ""));
                    content = content.replace("{{user.phone}}", prefs.getString("phone", ""));
                }

                // Holds Notification.DEFAULT_SOUND only when sound is on and no ringtone was picked.
                // The other preferences set their own pattern and colour, which a DEFAULT_* flag
                // would make the system ignore.
                int defaults = 0;
                // Auto-cancel dismisses the notification when the user taps it.
                final NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context.getApplicationContext())
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(title)
                                .setAutoCancel(true)
                                .setContentText(content);

                if (prefs.getBoolean("vibrate_preference", false)) {
                    // The pattern alternates delay and vibration in milliseconds: wait 1 s,
                    // vibrate 1 s, wait 1 s, vibrate 1 s.
                    long[] vibrateTime = new long[]{1000, 1000, 1000, 1000};
                    mBuilder.setVibrate(vibrateTime);
                }

                if (prefs.getBoolean("led_preference", false)) {
                    // led_selection is stored as a string and parsed to choose one of six colours.
                    // "1" is used when it is unset, and any number outside 1 to 6 falls through to
                    // red in the default branch. Every colour blinks 1000 ms on and 1000 ms off.
                    int color = Integer.valueOf(prefs.getString("led_selection", "1"));
                    switch (color) {
                        case 1: {
                            mBuilder.setLights(context.getResources().getColor(R.color.notification_led_red), 1000, 1000);
                            break;
                        }
                        case 2: {
                            mBuilder.setLights(context.getApplicationContext().getResources().getColor(R.color.notification_led_orange), 1000, 1000);
                            break;
                        }
                        case 3: {
                            mBuilder.setLights(context.getApplicationContext().getResources().getColor(R.color.notification_led_yellow), 1000, 1000);
                            break;
                        }
                        case 4: {
                            mBuilder.setLights(context.getApplicationContext().getResources().getColor(R.color.notification_led_green), 1000, 1000);
                            break;
                        }
                        case 5: {
                            mBuilder.setLights(context.getApplicationContext().getResources().getColor(R.color.notification_led_blue), 1000, 1000);
                            break;
                        }
                        case 6: {
                            mBuilder.setLights(context.getApplicationContext().getResources().getColor(R.color.notification_led_violet), 1000, 1000);
                            break;
                        }
                        default: {
                            mBuilder.setLights(context.getApplicationContext().getResources().getColor(R.color.notification_led_red), 1000, 1000);
                            break;
                        }
                    }

                }

                if (prefs.getBoolean("sound_preference", false)) {
                    // When no ringtone has been saved, the default-sound flag is added, and the
                    // URI passed to setSound then comes from the fallback string.
                    if (!prefs.contains("ringtone_selection")) {
                        defaults |= Notification.DEFAULT_SOUND;
                    }
                    String ringtone = prefs.getString("ringtone_selection", "default ringtone");
                    Uri uri = Uri.parse(ringtone);
                    mBuilder.setSound(uri);
                }

                // defaults is either 0 or DEFAULT_SOUND, so applying it here after setVibrate and
                // setLights leaves the custom vibration and lights in effect.
                mBuilder.setDefaults(defaults);

                Intent beaconIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                // FLAG_UPDATE_CURRENT, with the beacon's internal id as request code, gives each
                // beacon its own pending intent and refreshes it on repeat detections. Each of
                // these intents opens MainActivity with no extras.
                PendingIntent beaconPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), beacon.getInternalId(), beaconIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(beaconPendingIntent);
                final NotificationManager mNotifyMgr = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Only the first active media's thumbnail is used. The notification is posted from
                // the image callback, after onReceive has returned; goAsync keeps the broadcast
                // open until then.
                if (beacon.getActiveMedias().size() > 0) {
                    Media media = beacon.getActiveMedias().get(0);
                    // Each of the failed, complete and cancelled callbacks posts the notification
                    // and then calls finish, which ends the broadcast. onLoadingStarted does
                    // neither.
                    final PendingResult pendingResult = goAsync();
                    // mBuilder and beacon are final so the callback can use them. A failed or
                    // cancelled load posts the notification without the big picture.
                    ImageLoader.getInstance().loadImage(media.getThumbUrl(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            mNotifyMgr.notify(beacon.getInternalId(), mBuilder.build());
                            pendingResult.finish();
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // The bitmap becomes the expanded picture, while the collapsed view
                            // keeps the title and text.
                            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                            mNotifyMgr.notify(beacon.getInternalId(), mBuilder.build());
                            pendingResult.finish();
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            mNotifyMgr.notify(beacon.getInternalId(), mBuilder.build());
                            pendingResult.finish();
                        }
                    });
                } else {
                    // Without active media the notification is posted right away, and the
                    // broadcast completes when onReceive returns.
                    mNotifyMgr.notify(beacon.getInternalId(), mBuilder.build());
                }

            } else {
                // A bundle without a beacon only logs a warning, and no notification is shown.
                if (MainActivity.LOG_ENABLED) {
                    Log.w(LOG_TAG, "Null beacon");
                }
            }
        }
    }

}
