/*
 * Holds the shared work for services that scan for beacons: one running-average RSSI filter per
 * address, a single distance calculator, and the steps taken when a beacon comes into range.
 * activateBeacon posts an enter ping to the server and, as a separate step, runs
 * ScheduleUpdateTask for the beacon's registration key. Its callback filters the returned
 * schedules and sources by conditions, date, time and weekday, and turns them into Media items.
 * These are stored as coupons through the DAO, keeping any star they had, and an alarm is set to
 * broadcast the beacon after its notification delay. setBeaconExpiration arms an expiry alarm that
 * each call pushes back, and subclasses supply the adapter and must run this onCreate so db is
 * set.
 */
package com.soldavan.adhawk.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.soldavan.playerapi.PlayerApiClient;
import com.soldavan.playerapi.beacon.PingData;
import com.soldavan.playerapi.device.File;
import com.soldavan.playerapi.device.PingType;
import com.soldavan.playerapi.device.Schedule;
import com.soldavan.playerapi.device.Source;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTimeComparator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base for beacon scanning services. It owns the shared DAO, RSSI filters and distance calculator,
 * and turns a beacon that comes into range into a server ping, a list of active media and a
 * delayed found broadcast.
 */
public abstract class BeaconScanService extends Service {

    private static final String LOG_TAG = BeaconScanService.class.getSimpleName();
    /**
     * Always false, so every log call guarded by it is skipped.
     */
    private final Boolean LOG_ENABLED = false;

    /**
     * Set in onCreate and null before it, so a subclass must call super.onCreate before using it.
     */
    protected RevelDAO db;
    /**
     * Keyed by Bluetooth address; entries are only added here, never removed, so it grows with
     * each distinct address seen.
     */
    protected HashMap<String, RssiFilter> rssiFilters = new HashMap<>();
    protected DistanceCalculator distanceCalculator;

    @Override
    public void onCreate() {
        super.onCreate();
        db = RevelDAO.getInstance(this);
    }

    protected abstract BluetoothAdapter getBluetoothAdapter();

    /**
     * Returns early, with no ping and no media work, if the app's own package info can't be read.
     * Otherwise the ping and the schedule work run side by side: the ping's result is ignored, and
     * the media list is built whether or not the ping succeeds. userId may be null.
     */
    protected void activateBeacon(final Beacon b, String userId) {
        // Send a ping with the beacon data
        ApplicationInfo app;
        try {
            // GET_META_DATA is needed so that app.metaData holds the API key read below.
            app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, e);
            return;
        }
        Bundle bundle = app.metaData;
        PlayerApiClient client = new PlayerApiClient.Builder().
                setAuthKey(bundle.getString("com.soldavan.adhawk.API_KEY")).build();
        // The state is the bitwise OR of the enter and alive flags, so one ping reports both;
        // dwell is 0 because the beacon has just been entered.
        PingData pingData = new PingData().
                setState(PingType.BEACON_ENTER.getValue() | PingType.ALIVE.getValue()).
                setDwell(0L).setRegistrationKey(b.getRegistrationKey()).
                setUserId(userId);
        client.postBeaconPing(pingData.getRegistrationKey(),
                pingData.getState(), pingData, new Callback<Response>() {

                    @Override
                    public void success(Response response, Response response2) {

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed ping is only logged, and only when logging is on; it is not
                        // retried.
                        if (LOG_ENABLED)
                            Log.w(LOG_TAG, error.getCause());
                    }
                });

        // Loop through the active schedules and try and build out a list
        // of all valid active media
        new ScheduleUpdateTask(this, new ScheduleUpdateTask.OnTaskCompleted() {

            @Override
            public void onTaskCompleted(List<Schedule> schedules) {

                Date today = Calendar.getInstance().getTime();
                // Date.getDay gives 0 for Sunday to 6 for Saturday, so this is a one-bit mask. On
                // a Wednesday (3) it is 8, which matches only a schedule whose day mask has bit 3
                // set.
                long dayOfWeek = 1 << today.getDay();
                DateTimeComparator compTime = DateTimeComparator.getTimeOnlyInstance();
                DateTimeComparator compDate = DateTimeComparator.getDateOnlyInstance();
                List<Source> rawSources = new ArrayList<Source>();
                boolean eval;

                for (Schedule schedule : schedules) {

                    if (schedule.getPlaylist() == null)
                        continue;

                    // Process conditional schedules
                    eval = true;
                    // eval true means the schedule is skipped. A schedule with conditions is used
                    // only when ConditionEvaluator.eval returns true, and its dates, times and
                    // days are then not checked at all.
                    if (schedule.getConditions() != null && schedule.getConditions().size() > 0) {
                        eval = !ConditionEvaluator.eval(schedule.getConditions());
                    } else if (schedule.getStartDate() != null && compDate.compare(today, schedule.getStartDate()) >= 0) {
                        // not a conditional schedule, so do all checks
                        if (schedule.getEndDate() != null && compDate.compare(today, schedule.getEndDate()) <= 0) {
                            // Reached only when both dates are set and today lies within them,
                            // inclusive. A null start or end time, a time outside the range or a
                            // day not in the mask leaves eval true, so the schedule is skipped.
                            if (schedule.getStartTime() != null && compTime.compare(today, schedule.getStartTime()) >= 0) {
                                if (schedule.getEndTime() != null && compTime.compare(today, schedule.getEndTime()) <= 0) {
                                    if ((schedule.getDaysLong() & dayOfWeek) != 0)
                                        eval = false;
                                }
                            }
                        }
                    }

                    if (!eval) {
                        // Each source is filtered again by its own date range, where a null bound
                        // is open. Only the four displayable types are kept; any other type is
                        // dropped.
                        for (Source s : schedule.getPlaylist().getSources()) {
                            if (s.getStartDate() != null && compDate.compare(today, s.getStartDate()) < 0)
                                continue;
                            if (s.getEndDate() != null && compDate.compare(today, s.getEndDate()) > 0)
                                continue;
                            if (s.getType().equals("Image") || s.getType().equals("Video") || s.getType().equals("YouTube") || s.getType().equals("WebPage"))
                                rawSources.add(s);
                        }
                    }

                }

                // Build the active media list out of the sources
                b.getActiveMedias().clear();
                // The active list is cleared before this check, so a beacon with no current media
                // ends up with an empty list. In that case no coupons are written and no found
                // alarm is set.
                if (rawSources.size() == 0)
                    return;

                // Starred coupons are indexed by revel id so each new source can be matched to an
                // earlier star.
                HashMap<String, Media> stars = new HashMap<String, Media>();
                for (Media m : db.getStarredCoupons()) {
                    stars.put(m.getRevelId(), m);
                }

                // order follows the position in rawSources (schedule order, then playlist order)
                // and starts at 0.
                int order = 0;
                for (Source rawSource : rawSources) {
                    Media media = new Media();
                    media.setRevelId(Integer.toString(rawSource.getId()));
                    media.setOrder(order++);
                    media.setBeaconRevelId(b.getId());
                    media.setRegistrationKey(b.getRegistrationKey());
                    final File f = rawSource.getFile();
                    if (f != null) {
                        media.setTitle(f.getName());
                        media.setBody(f.getDescription());
                    }

                    // The source value is appended as one path segment to resource-defined
                    // prefixes and suffixes. Type codes are 0 image, 1 video, 2 YouTube and 3 web
                    // page.
                    if (rawSource.getType().equals("Video")) {
                        media.setImage(Uri.parse(getString(R.string.media_url_prefix))
                                .buildUpon()
                                .appendPath(rawSource.getValue() + getString(R.string.video_url_suffix))
                                .build().toString());
                        media.setThumbUrl(Uri.parse(getString(R.string.thumbnail_url_prefix))
                                .buildUpon()
                                .appendPath(rawSource.getValue() + getString(R.string.image_url_suffix))
                                .build().toString());
                        media.setType(1);
                    } else if (rawSource.getType().equals("Image")) {
                        media.setImage(Uri.parse(getString(R.string.media_url_prefix))
                                .buildUpon()
                                .appendPath(rawSource.getValue())
                                .build().toString());
                        media.setThumbUrl(Uri.parse(getString(R.string.thumbnail_url_prefix))
                                .buildUpon()
                                .appendPath(rawSource.getValue() + getString(R.string.image_url_suffix))
                                .build().toString());
                        media.setType(0);
                    } else if (rawSource.getType().equals("YouTube")) {
                        media.setImage(rawSource.getValue());
                        // The source value serves both as the playable value and as the id in the
                        // thumbnail path.
                        media.setThumbUrl("http://img.youtube.com/vi/" + rawSource.getValue() + "/0.jpg");
                        media.setType(2);
                    } else if (rawSource.getType().equals("WebPage")) {
                        MessageDigest md;
                        try {
                            md = MessageDigest.getInstance("MD5");
                        } catch (final NoSuchAlgorithmException e) {
                            // Without MD5 the web page source is skipped entirely: it is neither
                            // listed nor stored, though its order number has already been used.
                            continue;
                        }
                        String size = "400x400";
                        // The token is the MD5 of the fixed key string, the raw page URL and the
                        // size, written as unsigned hex. The URL itself is encoded only in the
                        // query string.
                        String str = "YOUR_LINKPEEK_SECRET" + rawSource.getValue() + size;
                        md.update(str.getBytes());
                        BigInteger hash = new BigInteger(1, md.digest());
                        media.setImage(rawSource.getValue());
                        media.setThumbUrl("http://linkpeek.com/api/v1?uri=" + Uri.encode(rawSource.getValue()) +
                                "&apikey=" + "YOUR_LINKPEEK_API_KEY" +
                                "&token=" + hash.toString(16) +
                                "&size=" + size);
                        media.setType(3);
                    }
                    b.getActiveMedias().add(media);

                    // try and reconcile coupons that have already been saved
                    if (!stars.containsKey(media.getRevelId())) {
                        db.insertCoupon(media);
                    } else {
                        db.deleteCoupon(stars.get(media.getRevelId()).getId());
                        media.setStarred(true);
                        media.setId((int)db.insertCoupon(media));
                        db.starCoupon(media.getId());
                    }
                }

                // set up the alarm to send the notification after the beacon's notification delay
                long new_alarm = SystemClock.elapsedRealtime() + b.getNotificationDelay() * 1000;
                // The notification delay is in seconds. A delay of 5 fires 5000 ms of elapsed
                // realtime from now, a clock that counts deep sleep; the wakeup type wakes the
                // device.
                final Intent i = new Intent();
                i.setAction("com.soldavan.adhawk.lib.action.BEACON_FOUND");
                final Bundle extras = new Bundle();
                // The class loader lets receivers unparcel the Beacon from the nested bundle.
                extras.setClassLoader(Beacon.class.getClassLoader());
                extras.putParcelable("com.soldavan.adhawk.lib.extra.BEACON", b);
                i.putExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE", extras);
                // The request code is the beacon's internal id with FLAG_UPDATE_CURRENT, so a
                // later activation of the same beacon reuses this alarm's PendingIntent. FLAG_ONE_SHOT
                // lets it end when the alarm fires, so the expiry no longer finds it pending.
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
                        b.getInternalId(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                // Before KitKat, set is exact. From KitKat, set may be batched, so setExact is
                // used, and from M setExactAndAllowWhileIdle also fires during Doze.
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, new_alarm, pi);
                else if (android.os.Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT &&
                        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, new_alarm, pi);
                else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, new_alarm, pi);

                if (LOG_ENABLED)
                    Log.d(LOG_TAG, "new beacon broadcast sent id=" + b.getInternalId());
            }
        }).execute(b.getRegistrationKey());
    }

    /**
     * Created lazily once per beacon address, so each beacon's readings are averaged apart.
     */
    protected RssiFilter getRssiFilter(String address) {
        RssiFilter rssiFilter = rssiFilters.get(address);
        if (rssiFilter == null) {
            rssiFilter = new RunningAverageRssiFilter();
            rssiFilters.put(address, rssiFilter);
        }
        return rssiFilter;
    }

    protected DistanceCalculator getDistanceCalculator() {
        //The specific distance calculator to use
        if (distanceCalculator == null) {
            // Built on the first call and shared by every later call.
            distanceCalculator = new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992);
        }
        return distanceCalculator;
    }

    /**
     * Turns Bluetooth on only when an adapter exists and is off; on a device without an adapter it
     * does nothing.
     */
    protected void CheckBlueToothState() {
        if (getBluetoothAdapter() != null &&
                !getBluetoothAdapter().isEnabled()) {
            getBluetoothAdapter().enable();
        }
    }

    /**
     * Receivers read the boolean extra, which the subclass sends as true when scanning starts and
     * false when the service is destroyed.
     */
    protected void sendActiveStatusBroadcast(Boolean type) {
        Intent statusChange =
                new Intent("com.soldavan.adhawk.lib.action.SERVICE_ACTIVE_CHANGE");
        if (type) {
            statusChange.putExtra("com.soldavan.adhawk.lib.extra.SERVICE_ACTIVE_CHANGE_TYPE", true);
            if (LOG_ENABLED)
                Log.i(LOG_TAG, "active status broadcast sent");
        } else {
            statusChange.putExtra("com.soldavan.adhawk.lib.extra.SERVICE_ACTIVE_CHANGE_TYPE", false);
            if (LOG_ENABLED)
                Log.i(LOG_TAG, "inactive status broadcast sent");
        }
        sendBroadcast(statusChange);
    }

    /**
     * Each call cancels the earlier expiry alarm for this beacon and sets a new one, so a beacon
     * that keeps being seen keeps pushing its expiry forward.
     */
    protected void setBeaconExpiration(final Beacon b) {
        // set up beacon purge intent to fire after two minutes
        final Intent beaconExpiration =
                new Intent(getApplicationContext(), BeaconExpirationReceiver.class);
        final Bundle extras = new Bundle();
        extras.setClassLoader(Beacon.class.getClassLoader());
        extras.putParcelable("com.soldavan.adhawk.lib.extra.BEACON", b);
        beaconExpiration.putExtra("com.soldavan.adhawk.lib.extra.BEACON_BUNDLE", extras);

        long alarm = SystemClock.elapsedRealtime() + IConstants.DEFAULT_EXPIRATION_PERIOD;
        // This uses the same request code as the found alarm but an explicit receiver component
        // instead of an action, so the two PendingIntents stay distinct.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                b.getInternalId(), beaconExpiration, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // Canceling first ensures that only the alarm set just below stays pending.
        alarmMgr.cancel(alarmPendingIntent);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm, alarmPendingIntent);
        else if (android.os.Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm, alarmPendingIntent);
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm, alarmPendingIntent);
    }
}
