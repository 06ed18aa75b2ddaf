/*
 * A single shared object stores and reads beacon locations and their coupons in a local SQLite
 * database with three tables: locations, coupons and redeemed_coupons. Most public methods follow
 * the same pattern: get the shared writable connection through openDatabase, run one query,
 * insert, update or delete, copy each cursor row into a Beacon or Media by column position, then
 * call closeDatabase in a finally block. Beacon active and disliked flags and the coupon starred
 * flag are stored as the texts "true" and "false", while the other coupon flags are stored as 1 or
 * 0 integers. A beacon goes through these states: it is inserted or updated, activated with a
 * timestamp, switched off by deactivateOrphanBeacons once that timestamp is older than the expiry
 * period, and deleted by removeAllInactiveBeacons unless it is disliked. exportDatabase copies the
 * database file to external storage on a background task.
 */
package com.soldavan.adhawk.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.soldavan.playerapi.beacon.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callers must obtain the object through getInstance, because initialize is the only place that
 * sets the static helper every query depends on. The constructor is the implicit default one, so
 * nothing else prepares the object.
 */
public class RevelDAO
{
    private static final String LOG_TAG = RevelDAO.class.getSimpleName();
    /**
     * Every Log call in the class is guarded by this constant. With false, none of those log calls
     * runs, including the warnings on rejected inserts.
     */
    private final Boolean LOG_ENABLED = false;

    /**
     * The instance and the helper are assigned together in initialize and never reassigned, so
     * they live as long as the process and every caller shares one helper and one connection.
     */
    private static RevelDAO instance;
    private static SQLiteOpenHelper helper;

    /**
     * Only openDatabase and closeDatabase touch this counter. Because of their guards its value
     * only moves between 0 and 1, so it does not count how many callers currently hold the
     * connection.
     */
    private AtomicInteger refCnt = new AtomicInteger();

    /**
     * The null check repeats the one in getInstance. The caller already holds the class lock, so
     * the first call wins and later calls change nothing, even if they pass a different helper.
     * The context argument is not stored.
     */
    private static synchronized void initialize(Context applicationContext, SQLiteOpenHelper sqLiteOpenHelper) {
        if (instance == null) {
            instance = new RevelDAO();
            helper = sqLiteOpenHelper;
        }
    }

    /**
     * Synchronized on the class, so two threads calling this at the same moment cannot create two
     * instances or two helpers. The helper comes from RevelDBHelper.getInstance using the context
     * as given. Only the first call's context is used; later calls just return the stored
     * instance.
     */
    public static synchronized RevelDAO getInstance(Context context) {
        if (instance == null) {
            initialize(context.getApplicationContext(),  RevelDBHelper.getInstance(context));
        }
        return instance;
    }

    /**
     * Trace of the counter: it is 0, the first open sets it to 1, a second open while it is 1
     * leaves it at 1, one close returns it to 0, and a further close while it is 0 leaves it at 0.
     * The connection itself comes from SQLiteOpenHelper.getWritableDatabase, which hands back its
     * cached open database on later calls. All methods therefore share one connection.
     */
    private synchronized SQLiteDatabase openDatabase() {
        if(refCnt.get() == 0){
            refCnt.incrementAndGet();
        }

        return helper.getWritableDatabase();
    }

    /**
     * This method only lowers the counter and never calls close on the database, so the connection
     * from getWritableDatabase stays open between calls. Only openDatabase and closeDatabase hold
     * the instance lock; the query itself runs after the lock is released.
     */
    private synchronized void closeDatabase() {
        if(refCnt.get() == 1){
            refCnt.decrementAndGet();
        }
    }

    /**
     * Chooses the path by checking whether a row with the same revel id exists. The returned long
     * means different things on each branch: after an update it is the number of rows changed, and
     * after an insert it is the new row id, or -1 if the insert was refused or failed.
     */
    public long updateOrInsertBeacon(Beacon beacon) {
        if (getBeaconExists(beacon.getId())) {
            return updateBeacon(beacon);
        }
        return insertBeacon(beacon);
    }

    /**
     * Refuses two cases and returns -1 for both: a beacon with no MAC address, and a beacon whose
     * revel id is already stored. SQLiteDatabase.insert also returns -1 when the write fails, so a
     * caller cannot tell these three outcomes apart. A beacon with a null revel id passes the
     * duplicate check, because getBeaconExists returns false for null.
     */
    public long insertBeacon(Beacon beacon) {
        if (beacon.getMacAddress() == null) {
            if (LOG_ENABLED) Log.w(LOG_TAG, "Shouldn't be inserting beacons with no mac address!");
            return -1;
        } else {
            if (getBeaconExists(beacon.getId())) {
                if (LOG_ENABLED) Log.w(LOG_TAG, "Cannot re-insert beacon: " + beacon.getRegistrationKey());
                return -1;
            }
        }

        // location_id is not written here. The lookups read it back as the internal id, and
        // updateBeacon, likeBeacon, dislikeBeacon and getBeaconById all key on it. The Location
        // object must be non-null, since every address field is read from it.
        ContentValues args = new ContentValues();
        args.put("location__revel_id", beacon.getId());
        args.put("location_name", beacon.getName());
        args.put("location_long", beacon.getLocation().getLongitude());
        args.put("location_lat", beacon.getLocation().getLatitude());
        args.put("location_address", beacon.getLocation().getAddress1());
        args.put("location_address2", beacon.getLocation().getAddress2());
        args.put("location_city", beacon.getLocation().getCity());
        args.put("location_state", beacon.getLocation().getState());
        args.put("location_zip", beacon.getLocation().getPostalCode());
        args.put("location_country", beacon.getLocation().getCountry());
        // Stored as text so the queries can match it against the literal "true". getBeacons and
        // removeAllInactiveBeacons depend on this exact spelling. Insertion is the only place the
        // beacon's own disliked value is written; afterwards only likeBeacon and dislikeBeacon
        // change it.
        args.put("location_disliked", String.valueOf(beacon.getDisliked()));
        args.put("location_tags", beacon.getTags());
        args.put("location_registrationkey", beacon.getRegistrationKey());
        args.put("location_calibration", beacon.getCalibration());
        args.put("location_range", beacon.getDistance());
        args.put("location_macaddress", beacon.getMacAddress());
        args.put("location_rating", beacon.getRating());
        args.put("location_phone", beacon.getPhone());
        args.put("location_email", beacon.getEmail());
        args.put("location_website", beacon.getWebsite());
        // Written as the text "true" or "false" for the same reason. getActiveBeacons,
        // checkIfActiveBeaconExists and the orphan sweep all select on location_active equal to
        // "true".
        args.put("location_active", String.valueOf(beacon.isActive()));
        args.put("location_time_active", beacon.getActiveTime());
        args.put("location_active_start", beacon.getActiveTimeStart());
        args.put("location_icon_url", beacon.getIconUrl());
        args.put("location_last_distance", beacon.getLastDistance());
        args.put("location_notification_delay", beacon.getNotificationDelay());

        if(LOG_ENABLED) Log.i(LOG_TAG,"new location being inserted");
        SQLiteDatabase db = null;
        long result = -1;

        // The finally block lowers the connection counter even if insert throws. The inner catch
        // swallows any error from closeDatabase, so that bookkeeping can never replace this
        // method's result or its original exception.
        try {
            db = openDatabase();
            assert db != null;
            result = db.insert("locations", null, args);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Rewrites every descriptive column of the row that has the beacon's internal id.
     * location_disliked is never written here, so a like or dislike the user has set survives any
     * refresh of the beacon's data.
     */
    public long updateBeacon(Beacon beacon) {
        ContentValues args = new ContentValues();

        // A beacon not loaded from the database has no internal id yet, so one is copied from the
        // stored row with the same revel id. Only a beacon loaded from the database rewrites its
        // active flag and timing. Beacons built elsewhere leave those three columns as they are in
        // the stored row.
        if (!beacon.isFromDB()) {
            Beacon existingBeacon = getBeaconByRevelId(beacon.getId());
            beacon.setInternalId(existingBeacon.getInternalId());
        } else {
            args.put("location_active", String.valueOf(beacon.isActive()));
            args.put("location_time_active", beacon.getActiveTime());
            args.put("location_active_start", beacon.getActiveTimeStart());
        }

        args.put("location__revel_id", beacon.getId());
        args.put("location_name", beacon.getName());
        args.put("location_long", beacon.getLocation().getLongitude());
        args.put("location_lat", beacon.getLocation().getLatitude());
        args.put("location_address", beacon.getLocation().getAddress1());
        args.put("location_address2", beacon.getLocation().getAddress2());
        args.put("location_city", beacon.getLocation().getCity());
        args.put("location_state", beacon.getLocation().getState());
        args.put("location_zip", beacon.getLocation().getPostalCode());
        args.put("location_country", beacon.getLocation().getCountry());
        args.put("location_tags", beacon.getTags());
        args.put("location_registrationkey", beacon.getRegistrationKey());
        args.put("location_calibration", beacon.getCalibration());
        args.put("location_range", beacon.getDistance());
        args.put("location_macaddress", beacon.getMacAddress());
        args.put("location_rating", beacon.getRating());
        args.put("location_phone", beacon.getPhone());
        args.put("location_email", beacon.getEmail());
        args.put("location_website", beacon.getWebsite());
        args.put("location_icon_url", beacon.getIconUrl());
        args.put("location_last_distance", beacon.getLastDistance());
        args.put("location_notification_delay", beacon.getNotificationDelay());

        // The WHERE clause keys on location_id, not on the revel id. That is why the lookup above
        // has to copy the internal id first.
        String[] whereArgs = new String[]{String.valueOf(beacon.getInternalId())};

        SQLiteDatabase db = null;
        long result;

        try {
            db = openDatabase();
            assert db != null;
            // update returns the number of rows matched, widened to long here. It is normally 0 or
            // 1, and 0 means no row had that internal id.
            result = db.update("locations", args, "location_id=?", whereArgs);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Returns every stored beacon that is not marked disliked, each as a new Beacon with a new
     * Location. Rows come back in whatever order SQLite produces, because no ORDER BY is given.
     */
    public List<Beacon> getBeacons() {
        List<Beacon> beacons = new ArrayList<>();
        Beacon temp;

        Cursor cursor;
        SQLiteDatabase db = null;

        // The cursor getters below read by position in this array, so index 0 is location_id,
        // index 3 is longitude and index 26 is the notification delay. Adding, removing or
        // reordering a name here means renumbering every getter in the loop.
        String[] cols = {"location_id",
                "location__revel_id",
                "location_name",
                "location_long",
                "location_lat",
                "location_address",
                "location_address2",
                "location_city",
                "location_state",
                "location_zip",
                "location_country",
                "location_disliked",
                "location_tags",
                "location_registrationkey",
                "location_calibration",
                "location_range",
                "location_macaddress",
                "location_rating",
                "location_phone",
                "location_email",
                "location_website",
                "location_active",
                "location_time_active",
                "location_active_start",
                "location_icon_url",
                "location_last_distance",
                "location_notification_delay"};

        try {
            db = openDatabase();

            assert db != null;
            // Only rows whose disliked text is not "true" are returned. A row with a NULL
            // location_disliked is left out as well, because in SQLite a comparison with NULL is
            // never true.
            cursor = db.query("locations", cols, "location_disliked != ?", new String[]{"true"}, null, null, null);

            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                temp = new Beacon();
                temp.setLocation(new Location());

                temp.setInternalId(cursor.getInt(0));
                temp.setId(cursor.getString(1));
                temp.setName(cursor.getString(2));
                // Longitude and latitude are read as strings and parsed, so every row read here
                // must hold numeric text in both columns. A NULL or non-numeric value makes
                // Double.parseDouble throw, which ends the whole read.
                temp.getLocation().setLongitude(Double.parseDouble(cursor.getString(3)));
                temp.getLocation().setLatitude(Double.parseDouble(cursor.getString(4)));
                temp.getLocation().setAddress1(cursor.getString(5));
                temp.getLocation().setAddress2(cursor.getString(6));
                temp.getLocation().setCity(cursor.getString(7));
                temp.getLocation().setState(cursor.getString(8));
                temp.getLocation().setPostalCode(cursor.getString(9));
                temp.getLocation().setCountry(cursor.getString(10));
                // Boolean.parseBoolean returns true only for the text "true" in any letter case.
                // NULL or any other text becomes false.
                temp.setDisliked(Boolean.parseBoolean(cursor.getString(11)));
                temp.setTags(cursor.getString(12));
                temp.setRegistrationKey(cursor.getString(13));
                temp.setCalibration(cursor.getDouble(14));
                temp.setDistance(cursor.getDouble(15));
                temp.setMacAddress(cursor.getString(16));
                temp.setRating(cursor.getDouble(17));
                temp.setPhone(cursor.getString(18));
                temp.setEmail(cursor.getString(19));
                temp.setWebsite(cursor.getString(20));
                temp.setActive(Boolean.parseBoolean(cursor.getString(21)));
                temp.setActiveTime(cursor.getLong(22));
                temp.setActiveTimeStart(cursor.getLong(23));
                temp.setIconUrl(cursor.getString(24));
                temp.setLastDistance(cursor.getDouble(25));
                temp.setNotificationDelay(cursor.getInt(26));

                beacons.add(temp);
                cursor.moveToNext();
            }
            // The cursor is released here, after every row has been copied into the list. The list
            // does not depend on the cursor afterwards.
            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return beacons;
    }

    /**
     * Collects the revel id of every row, disliked ones included, in cursor order. A NULL revel id
     * becomes a null entry in the list.
     */
    public List<String> getBeaconRevelIds() {
        List<String> beacons = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location__revel_id"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("locations", cols, null, null, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String temp = cursor.getString(0);

                beacons.add(temp);
                cursor.moveToNext();
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            }
            catch (Exception ignored) {
            }
        }

        return beacons;
    }

    /**
     * Returns the MAC column of every row, with no filter on disliked or active. insertBeacon
     * refuses rows without a MAC, but updateBeacon writes whatever MAC the beacon holds, so the
     * list can still contain nulls.
     */
    public List<String> getMacAddresses() {
        List<String> macAddresses = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location_macaddress"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("locations", cols, null, null, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String temp = cursor.getString(0);

                macAddresses.add(temp);
                cursor.moveToNext();
            }
            cursor.close();

        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return macAddresses;

    }

    public boolean getBeaconExists(String beaconId) {
        // Returns true if beacon found with beaconId

        if (beaconId == null) {
            if (LOG_ENABLED) Log.w(LOG_TAG, "getBeaconExists(): Id is null!");
        } else {
            SQLiteDatabase db = null;
            try {
                db = openDatabase();
                assert db != null;
                // The query selects only a constant for each matching row, so the row count alone
                // answers the question. Any count above zero, including duplicates, gives true.
                Cursor cursor = db.rawQuery("SELECT 1 FROM locations WHERE location__revel_id=?", new String[]{beaconId});
                boolean result = (cursor.getCount() > 0);
                cursor.close();
                return result;
            }
            finally {
                try {
                    if (db != null) {
                        closeDatabase();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Reached only when the id is null. In that case no query runs and the connection counter
        // is left untouched.
        return false;
    }

    /**
     * Looks a beacon up by the text of its MAC address. If several rows share the address, only
     * the first row the cursor returns is used. Returns null when nothing matches.
     */
    public Beacon getBeaconByMacAddress(String macAddress) {
        Beacon beacon = null;
        // String.valueOf turns a null address into the text "null", so a null argument searches
        // for that literal text and does not throw.
        String[] selectionArgs = {String.valueOf(macAddress)};

        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location_id",
                "location__revel_id",
                "location_name",
                "location_long",
                "location_lat",
                "location_address",
                "location_address2",
                "location_city",
                "location_state",
                "location_zip",
                "location_country",
                "location_disliked",
                "location_tags",
                "location_registrationkey",
                "location_calibration",
                "location_range",
                "location_macaddress",
                "location_rating",
                "location_phone",
                "location_email",
                "location_website",
                "location_active",
                "location_time_active",
                "location_active_start",
                "location_icon_url",
                "location_last_distance",
                "location_notification_delay"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("locations", cols, "location_macaddress=?", selectionArgs, null, null, null);

            // moveToFirst returns false on an empty result. In that case beacon stays null and the
            // cursor is still closed below.
            if (cursor.moveToFirst()) {
                beacon = new Beacon();

                beacon.setLocation(new Location());

                beacon.setInternalId(cursor.getInt(0));
                beacon.setId(cursor.getString(1));
                beacon.setName(cursor.getString(2));
                beacon.getLocation().setLongitude(Double.parseDouble(cursor.getString(3)));
                beacon.getLocation().setLatitude(Double.parseDouble(cursor.getString(4)));
                beacon.getLocation().setAddress1(cursor.getString(5));
                beacon.getLocation().setAddress2(cursor.getString(6));
                beacon.getLocation().setCity(cursor.getString(7));
                beacon.getLocation().setState(cursor.getString(8));
                beacon.getLocation().setPostalCode(cursor.getString(9));
                beacon.getLocation().setCountry(cursor.getString(10));
                beacon.setDisliked(Boolean.parseBoolean(cursor.getString(11)));
                beacon.setTags(cursor.getString(12));
                beacon.setRegistrationKey(cursor.getString(13));
                beacon.setCalibration(cursor.getDouble(14));
                beacon.setDistance(cursor.getDouble(15));
                beacon.setMacAddress(cursor.getString(16));
                beacon.setRating(cursor.getDouble(17));
                beacon.setPhone(cursor.getString(18));
                beacon.setEmail(cursor.getString(19));
                beacon.setWebsite(cursor.getString(20));
                beacon.setActive(Boolean.parseBoolean(cursor.getString(21)));
                beacon.setActiveTime(cursor.getLong(22));
                beacon.setActiveTimeStart(cursor.getLong(23));
                beacon.setIconUrl(cursor.getString(24));
                beacon.setLastDistance(cursor.getDouble(25));
                beacon.setNotificationDelay(cursor.getInt(26));
            }

            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return beacon;

    }

    /**
     * Returns all beacons that have a latitude stored, disliked ones included. Longitude is still
     * parsed with Double.parseDouble, so those rows must also hold a numeric longitude.
     */
    public List<Beacon> getBeaconsWithLocationData() {
        List<Beacon> beaconList = new ArrayList<>();
        Beacon temp;

        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location_id",
                "location__revel_id",
                "location_name",
                "location_long",
                "location_lat",
                "location_address",
                "location_address2",
                "location_city",
                "location_state",
                "location_zip",
                "location_country",
                "location_disliked",
                "location_tags",
                "location_registrationkey",
                "location_calibration",
                "location_range",
                "location_macaddress",
                "location_rating",
                "location_phone",
                "location_email",
                "location_website",
                "location_active",
                "location_time_active",
                "location_active_start",
                "location_icon_url",
                "location_last_distance",
                "location_notification_delay"};

        try {
            db = openDatabase();
            assert db != null;
            // The filter checks only location_lat for NULL. Rows that pass it make the latitude
            // parse below valid.
            cursor = db.query("locations", cols, "location_lat IS NOT NULL", null, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                temp = new Beacon();
                temp.setLocation(new Location());

                temp.setInternalId(cursor.getInt(0));
                temp.setId(cursor.getString(1));
                temp.setName(cursor.getString(2));
                temp.getLocation().setLongitude(Double.parseDouble(cursor.getString(3)));
                temp.getLocation().setLatitude(Double.parseDouble(cursor.getString(4)));
                temp.getLocation().setAddress1(cursor.getString(5));
                temp.getLocation().setAddress2(cursor.getString(6));
                temp.getLocation().setCity(cursor.getString(7));
                temp.getLocation().setState(cursor.getString(8));
                temp.getLocation().setPostalCode(cursor.getString(9));
                temp.getLocation().setCountry(cursor.getString(10));
                temp.setDisliked(Boolean.parseBoolean(cursor.getString(11)));
                temp.setTags(cursor.getString(12));
                temp.setRegistrationKey(cursor.getString(13));
                temp.setCalibration(cursor.getDouble(14));
                temp.setDistance(cursor.getDouble(15));
                temp.setMacAddress(cursor.getString(16));
                temp.setRating(cursor.getDouble(17));
                temp.setPhone(cursor.getString(18));
                temp.setEmail(cursor.getString(19));
                temp.setWebsite(cursor.getString(20));
                temp.setActive(Boolean.parseBoolean(cursor.getString(21)));
                temp.setActiveTime(cursor.getLong(22));
                temp.setActiveTimeStart(cursor.getLong(23));
                temp.setIconUrl(cursor.getString(24));
                temp.setLastDistance(cursor.getDouble(25));
                temp.setNotificationDelay(cursor.getInt(26));

                beaconList.add(temp);
                cursor.moveToNext();
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null){
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return beaconList;
    }

    /**
     * Returns beacons whose active text is exactly "true", whether or not they are disliked.
     * deactivateOrphanBeacons uses this list to decide whose coupons to drop.
     */
    public List<Beacon> getActiveBeacons() {
        List<Beacon> beaconList = new ArrayList<>();
        Beacon temp;

        String[] selectionArgs = {"true"};
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location_id",
                "location__revel_id",
                "location_name",
                "location_long",
                "location_lat",
                "location_address",
                "location_address2",
                "location_city",
                "location_state",
                "location_zip",
                "location_country",
                "location_disliked",
                "location_tags",
                "location_registrationkey",
                "location_calibration",
                "location_range",
                "location_macaddress",
                "location_rating",
                "location_phone",
                "location_email",
                "location_website",
                "location_active",
                "location_time_active",
                "location_active_start",
                "location_icon_url",
                "location_last_distance",
                "location_notification_delay"};

        try {
            db = openDatabase();
            assert db != null;
            // The binding compares as text, so only rows written as "true" by activateBeacon,
            // insertBeacon or updateBeacon match. Any other spelling or a NULL is treated as
            // inactive.
            cursor = db.query("locations", cols, "location_active=?", selectionArgs, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                temp = new Beacon();
                temp.setLocation(new Location());

                temp.setInternalId(cursor.getInt(0));
                temp.setId(cursor.getString(1));
                temp.setName(cursor.getString(2));
                temp.getLocation().setLongitude(Double.parseDouble(cursor.getString(3)));
                temp.getLocation().setLatitude(Double.parseDouble(cursor.getString(4)));
                temp.getLocation().setAddress1(cursor.getString(5));
                temp.getLocation().setAddress2(cursor.getString(6));
                temp.getLocation().setCity(cursor.getString(7));
                temp.getLocation().setState(cursor.getString(8));
                temp.getLocation().setPostalCode(cursor.getString(9));
                temp.getLocation().setCountry(cursor.getString(10));
                temp.setDisliked(Boolean.parseBoolean(cursor.getString(11)));
                temp.setTags(cursor.getString(12));
                temp.setRegistrationKey(cursor.getString(13));
                temp.setCalibration(cursor.getDouble(14));
                temp.setDistance(cursor.getDouble(15));
                temp.setMacAddress(cursor.getString(16));
                temp.setRating(cursor.getDouble(17));
                temp.setPhone(cursor.getString(18));
                temp.setEmail(cursor.getString(19));
                temp.setWebsite(cursor.getString(20));
                temp.setActive(Boolean.parseBoolean(cursor.getString(21)));
                temp.setActiveTime(cursor.getLong(22));
                temp.setActiveTimeStart(cursor.getLong(23));
                temp.setIconUrl(cursor.getString(24));
                temp.setLastDistance(cursor.getDouble(25));
                temp.setNotificationDelay(cursor.getInt(26));

                beaconList.add(temp);
                cursor.moveToNext();
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null){
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return beaconList;
    }

    /**
     * Despite the method's name, the rows it returns are those whose location_disliked text is
     * "true", active or not. It is therefore the complement of getBeacons for every row whose
     * disliked value is not NULL.
     */
    public List<Beacon> getPausedBeacons() {
        List<Beacon> beacons = new ArrayList<>();
        Beacon temp;

        String[] cols = {"location_id",
                "location__revel_id",
                "location_name",
                "location_long",
                "location_lat",
                "location_address",
                "location_address2",
                "location_city",
                "location_state",
                "location_zip",
                "location_country",
                "location_disliked",
                "location_tags",
                "location_registrationkey",
                "location_calibration",
                "location_range",
                "location_macaddress",
                "location_rating",
                "location_phone",
                "location_email",
                "location_website",
                "location_active",
                "location_time_active",
                "location_active_start",
                "location_icon_url",
                "location_last_distance",
                "location_notification_delay"};
        String[] selectionArgs = {"true"};
        Cursor cursor;
        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            assert db != null;
            // Selects by the disliked flag, the same column dislikeBeacon sets and likeBeacon
            // clears.
            cursor = db.query("locations", cols, "location_disliked=?", selectionArgs, null, null, null);

            if (!cursor.isClosed()) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    temp = new Beacon();
                    temp.setLocation(new Location());

                    temp.setInternalId(cursor.getInt(0));
                    temp.setId(cursor.getString(1));
                    temp.setName(cursor.getString(2));
                    temp.getLocation().setLongitude(Double.parseDouble(cursor.getString(3)));
                    temp.getLocation().setLatitude(Double.parseDouble(cursor.getString(4)));
                    temp.getLocation().setAddress1(cursor.getString(5));
                    temp.getLocation().setAddress2(cursor.getString(6));
                    temp.getLocation().setCity(cursor.getString(7));
                    temp.getLocation().setState(cursor.getString(8));
                    temp.getLocation().setPostalCode(cursor.getString(9));
                    temp.getLocation().setCountry(cursor.getString(10));
                    temp.setDisliked(Boolean.parseBoolean(cursor.getString(11)));
                    temp.setTags(cursor.getString(12));
                    temp.setRegistrationKey(cursor.getString(13));
                    temp.setCalibration(cursor.getDouble(14));
                    temp.setDistance(cursor.getDouble(15));
                    temp.setMacAddress(cursor.getString(16));
                    temp.setRating(cursor.getInt(17));
                    temp.setPhone(cursor.getString(18));
                    temp.setEmail(cursor.getString(19));
                    temp.setWebsite(cursor.getString(20));
                    temp.setActive(Boolean.parseBoolean(cursor.getString(21)));
                    temp.setActiveTime(cursor.getLong(22));
                    temp.setActiveTimeStart(cursor.getLong(23));
                    temp.setIconUrl(cursor.getString(24));
                    temp.setLastDistance(cursor.getDouble(25));
                    temp.setNotificationDelay(cursor.getInt(26));

                    beacons.add(temp);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return beacons;
    }

    /**
     * Looks a beacon up by its internal location_id, the key used by likeBeacon and dislikeBeacon,
     * not by its revel id. Returns null when no row has that id.
     */
    public Beacon getBeaconById(int id) {
        Beacon beacon = null;
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location_id",
                "location__revel_id",
                "location_name",
                "location_long",
                "location_lat",
                "location_address",
                "location_address2",
                "location_city",
                "location_state",
                "location_zip",
                "location_country",
                "location_disliked",
                "location_tags",
                "location_registrationkey",
                "location_calibration",
                "location_range",
                "location_macaddress",
                "location_rating",
                "location_phone",
                "location_email",
                "location_website",
                "location_active",
                "location_time_active",
                "location_active_start",
                "location_icon_url",
                "location_last_distance",
                "location_notification_delay"};

        try {
            db = openDatabase();
            assert db != null;
            // The int is sent as its decimal text and compared with location_id, so for example 7
            // is bound as "7".
            cursor = db.query("locations", cols, "location_id=?", selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                beacon = new Beacon();

                beacon.setLocation(new Location());

                beacon.setInternalId(cursor.getInt(0));
                beacon.setId(cursor.getString(1));
                beacon.setName(cursor.getString(2));
                beacon.getLocation().setLongitude(Double.parseDouble(cursor.getString(3)));
                beacon.getLocation().setLatitude(Double.parseDouble(cursor.getString(4)));
                beacon.getLocation().setAddress1(cursor.getString(5));
                beacon.getLocation().setAddress2(cursor.getString(6));
                beacon.getLocation().setCity(cursor.getString(7));
                beacon.getLocation().setState(cursor.getString(8));
                beacon.getLocation().setPostalCode(cursor.getString(9));
                beacon.getLocation().setCountry(cursor.getString(10));
                beacon.setDisliked(Boolean.parseBoolean(cursor.getString(11)));
                beacon.setTags(cursor.getString(12));
                beacon.setRegistrationKey(cursor.getString(13));
                beacon.setCalibration(cursor.getDouble(14));
                beacon.setDistance(cursor.getDouble(15));
                beacon.setMacAddress(cursor.getString(16));
                beacon.setRating(cursor.getInt(17));
                beacon.setPhone(cursor.getString(18));
                beacon.setEmail(cursor.getString(19));
                beacon.setWebsite(cursor.getString(20));
                beacon.setActive(Boolean.parseBoolean(cursor.getString(21)));
                beacon.setActiveTime(cursor.getLong(22));
                beacon.setActiveTimeStart(cursor.getLong(23));
                beacon.setIconUrl(cursor.getString(24));
                beacon.setLastDistance(cursor.getDouble(25));
                beacon.setNotificationDelay(cursor.getInt(26));
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return beacon;
    }

    /**
     * Looks a beacon up by its revel id and returns the first matching row, or null. updateBeacon
     * uses this to find the internal id of a beacon that was built outside the database.
     */
    public Beacon getBeaconByRevelId(String beaconId) {
        Beacon beacon = null;
        String[] selectionArgs = {String.valueOf(beaconId)};

        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location_id",
                "location__revel_id",
                "location_name",
                "location_long",
                "location_lat",
                "location_address",
                "location_address2",
                "location_city",
                "location_state",
                "location_zip",
                "location_country",
                "location_disliked",
                "location_tags",
                "location_registrationkey",
                "location_calibration",
                "location_range",
                "location_macaddress",
                "location_rating",
                "location_phone",
                "location_email",
                "location_website",
                "location_active",
                "location_time_active",
                "location_active_start",
                "location_icon_url",
                "location_last_distance",
                "location_notification_delay"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("locations", cols, "location__revel_id=?", selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                beacon = new Beacon();

                beacon.setLocation(new Location());

                beacon.setInternalId(cursor.getInt(0));
                beacon.setId(cursor.getString(1));
                beacon.setName(cursor.getString(2));
                beacon.getLocation().setLongitude(Double.parseDouble(cursor.getString(3)));
                beacon.getLocation().setLatitude(Double.parseDouble(cursor.getString(4)));
                beacon.getLocation().setAddress1(cursor.getString(5));
                beacon.getLocation().setAddress2(cursor.getString(6));
                beacon.getLocation().setCity(cursor.getString(7));
                beacon.getLocation().setState(cursor.getString(8));
                beacon.getLocation().setPostalCode(cursor.getString(9));
                beacon.getLocation().setCountry(cursor.getString(10));
                beacon.setDisliked(Boolean.parseBoolean(cursor.getString(11)));
                beacon.setTags(cursor.getString(12));
                beacon.setRegistrationKey(cursor.getString(13));
                beacon.setCalibration(cursor.getDouble(14));
                beacon.setDistance(cursor.getDouble(15));
                beacon.setMacAddress(cursor.getString(16));
                beacon.setRating(cursor.getInt(17));
                beacon.setPhone(cursor.getString(18));
                beacon.setEmail(cursor.getString(19));
                beacon.setWebsite(cursor.getString(20));
                beacon.setActive(Boolean.parseBoolean(cursor.getString(21)));
                beacon.setActiveTime(cursor.getLong(22));
                beacon.setActiveTimeStart(cursor.getLong(23));
                beacon.setIconUrl(cursor.getString(24));
                beacon.setLastDistance(cursor.getDouble(25));
                beacon.setNotificationDelay(cursor.getInt(26));
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return beacon;

    }

    /**
     * Gives the same answer as getBeaconExists for non-null ids, but returns a boxed Boolean and
     * does not special-case null. A null id is turned into the text "null" by String.valueOf and
     * queried as that text.
     */
    public Boolean checkIfBeaconExists(String beaconId) {
        String[] selectionArgs = {String.valueOf(beaconId)};
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location__revel_id"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("locations", cols, "location__revel_id=?", selectionArgs, null, null, null);

            // moveToFirst already returns false for an empty result, so the count test only
            // repeats that condition. Any result with at least one row gives true.
            boolean result = (cursor.moveToFirst() && cursor.getCount() != 0);
            cursor.close();
            return result;
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Checks the coupons table by coupon_revel_id. insertCoupon does not check for duplicates, so
     * callers use this when they need to avoid storing the same coupon twice.
     */
    public Boolean checkIfCouponExists(String couponId) {
        String[] selectionArgs = {String.valueOf(couponId)};
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"coupon_revel_id"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("coupons", cols, "coupon_revel_id=?", selectionArgs, null, null, null);

            boolean result = (cursor.moveToFirst() && cursor.getCount() != 0);
            cursor.close();
            return result;
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes every coupon tied to the beacon's revel id, starred ones included.
     * removeAllNonStarredCouponsByBeacon is the variant that keeps starred coupons.
     */
    public void removeAllCouponsByBeacon(String beaconId) {
        String[] whereArgs = {beaconId};
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            assert db != null;
            db.delete("coupons", "coupon_beacon_revel_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"removing all coupons by beacon");
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Deletes beacons stored as inactive unless they are marked disliked, so a disliked beacon
     * keeps its row and its dislike setting. Rows whose disliked value is NULL also stay, because
     * the inequality is never true against NULL.
     */
    public void removeAllInactiveBeacons() {
        String[] whereArgs = {"false",  "true"};
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            assert db != null;
            // The two placeholders bind in order: "false" to location_active and "true" to
            // location_disliked. The count of deleted rows is used only by the optional log line.
            int cnt = db.delete("locations", "location_active=? AND location_disliked<>?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"removing " + cnt + " inactive beacons");
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Matches by revel id and sets the active text and the activation time together. A fresh time
     * moves the beacon's threshold comparison in deactivateOrphanBeacons forward, so re-activating
     * keeps it out of the next sweep.
     */
    public void activateBeacon(String revelId, long activeTime) {
        String[] whereArgs = {revelId};
        SQLiteDatabase db = null;

        ContentValues args = new ContentValues();
        args.put("location_active", "true");
        args.put("location_time_active", activeTime);

        try {
            db = openDatabase();
            assert db != null;
            db.update("locations", args, "location__revel_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"beacon activated id=" + revelId);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Writes "false" and the given time to every row with this revel id. Such rows are then
     * eligible for deletion by removeAllInactiveBeacons unless they are disliked.
     */
    public void deactivateBeacon(String revelId, long activeTime) {
        String[] whereArgs = {revelId};
        SQLiteDatabase db = null;


        ContentValues args = new ContentValues();
        args.put("location_active", "false");
        args.put("location_time_active", activeTime);
        try {
            db = openDatabase();
            assert db != null;
            db.update("locations", args, "location__revel_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"beacon deactivated id=" + revelId);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Inserts a coupon row without checking for an existing coupon with the same revel id. It
     * returns the new row id, or -1 when SQLite rejects the insert. coupon_id is not written here,
     * and deleteCoupon, redeemCoupon and the star methods all key on it.
     */
    public long insertCoupon(Media revelMedia) {
        ContentValues args = new ContentValues();
        args.put("coupon_revel_id", revelMedia.getRevelId());
        args.put("coupon_name", revelMedia.getTitle());
        args.put("coupon_file_url", revelMedia.getImage());
        args.put("coupon_thumb_url", revelMedia.getThumbUrl());
        args.put("coupon_type", revelMedia.getType());
        args.put("coupon_expiration", revelMedia.getExpirationDate());
        // Stored as "true"/"false" text, matching how starred is read back and updated
        args.put("coupon_starred", String.valueOf(revelMedia.isStarred()));
        args.put("coupon_registration", revelMedia.getRegistrationKey());
        args.put("coupon_tags", revelMedia.getBody());
        args.put("coupon_beacon_revel_id", revelMedia.getBeaconRevelId());
        // These three flags are stored as 1 or 0 integers, unlike the starred text above. The
        // readers decode them with getInt != 0, so any non-zero value reads back as true.
        args.put("coupon_iscoupon", revelMedia.isCoupon() ? 1 : 0);
        args.put("coupon_redeemed", revelMedia.isRedeemed() ? 1 : 0);
        args.put("coupon_isrequest", revelMedia.isRequest() ? 1 : 0);

        SQLiteDatabase db = null;
        long result = -1;

        try {
            db = openDatabase();
            assert db != null;
            if(LOG_ENABLED) Log.i(LOG_TAG,"inserting new media");
            // The insert happens after openDatabase so that it runs on the shared connection.
            // Logging is checked before the write and depends only on LOG_ENABLED.
            result = db.insert("coupons", null, args);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            }
            catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Deletes by the local coupon_id and does nothing if no row matches. The redeemed_coupons
     * table is not touched.
     */
    public void deleteCoupon(int couponId) {
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            assert db != null;
            if(LOG_ENABLED) Log.i(LOG_TAG,"coupon deleted id=" + couponId);
            // The id is joined into the WHERE text and not bound as an argument. Since it is a
            // Java int, the text can contain only digits and possibly a leading minus sign.
            db.delete("coupons", "coupon_id = " + couponId, null);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns every coupon stored for one beacon revel id, starred or not. The list is empty when
     * there are none.
     */
    public List<Media> getCouponsByBeaconRevelId(String revelId) {
        List<Media> revelMedias = new ArrayList<>();
        Media temp;

        String[] selectionArgs = {revelId};
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"coupon_id",
                "coupon_revel_id",
                "coupon_name",
                "coupon_file_url",
                "coupon_thumb_url",
                "coupon_type",
                "coupon_expiration",
                "coupon_starred",
                "coupon_registration",
                "coupon_tags",
                "coupon_beacon_revel_id",
                "coupon_iscoupon",
                "coupon_redeemed",
                "coupon_isrequest"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("coupons", cols, "coupon_beacon_revel_id=?", selectionArgs, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                temp = new Media();

                // Positions follow the cols array above: 0 is the local coupon_id, 5 is the
                // integer type, 7 is the starred text and 11 to 13 are the integer flags.
                temp.setId(cursor.getInt(0));
                temp.setRevelId(cursor.getString(1));
                temp.setTitle(cursor.getString(2));
                temp.setImage(cursor.getString(3));
                temp.setThumbUrl(cursor.getString(4));
                temp.setType(cursor.getInt(5));
                temp.setExpirationDate(cursor.getString(6));
                // Starred is decoded from text, so only "true" in any letter case reads as
                // starred. This matches starCoupon and unstarCoupon, which write "true" and
                // "false".
                temp.setStarred(Boolean.parseBoolean(cursor.getString(7)));
                temp.setRegistrationKey(cursor.getString(8));
                temp.setBody(cursor.getString(9));
                temp.setBeaconRevelId(cursor.getString(10));
                temp.setIsCoupon(cursor.getInt(11) != 0);
                temp.setRedeemed(cursor.getInt(12) != 0);
                temp.setIsRequest(cursor.getInt(13) != 0);

                revelMedias.add(temp);
                cursor.moveToNext();
            }

            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return revelMedias;
    }

    /**
     * Deletes one beacon's coupons unless they are starred, which is why starring a coupon keeps
     * it through the orphan sweep.
     */
    public void removeAllNonStarredCouponsByBeacon(String beaconRevelId) {
        String[] whereArgs = {"true", beaconRevelId};
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            assert db != null;
            // A coupon whose starred value is NULL is also kept, because the inequality against
            // NULL is never true. getNonStarredCoupons, by contrast, lists such a coupon as not
            // starred.
            int cnt = db.delete("coupons", "coupon_starred != ? AND coupon_beacon_revel_id = ?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"removed " + cnt + " nonstarred coupons by beacon");
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns every stored coupon across all beacons in cursor order, with no filtering.
     */
    public List<Media> getCoupons() {
        List<Media> revelMedias = new ArrayList<>();
        Media temp;

        Cursor cursor;
        SQLiteDatabase db = null;
        String[] cols = {"coupon_id",
                "coupon_revel_id",
                "coupon_name",
                "coupon_file_url",
                "coupon_thumb_url",
                "coupon_type",
                "coupon_expiration",
                "coupon_starred",
                "coupon_registration",
                "coupon_tags",
                "coupon_beacon_revel_id",
                "coupon_iscoupon",
                "coupon_redeemed",
                "coupon_isrequest"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("coupons", cols, null, null, null, null, null);


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                temp = new Media();
                temp.setId(cursor.getInt(0));
                temp.setRevelId(cursor.getString(1));
                temp.setTitle(cursor.getString(2));
                temp.setImage(cursor.getString(3));
                temp.setThumbUrl(cursor.getString(4));
                temp.setType(cursor.getInt(5));
                temp.setExpirationDate(cursor.getString(6));
                temp.setStarred(Boolean.parseBoolean(cursor.getString(7)));
                temp.setRegistrationKey(cursor.getString(8));
                temp.setBody(cursor.getString(9));
                temp.setBeaconRevelId(cursor.getString(10));
                temp.setIsCoupon(cursor.getInt(11) != 0);
                temp.setRedeemed(cursor.getInt(12) != 0);
                temp.setIsRequest(cursor.getInt(13) != 0);

                revelMedias.add(temp);
                cursor.moveToNext();
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return revelMedias;
    }

    /**
     * Finds beacons whose last activation time is older than now minus the expiry period, drops
     * their coupons that are not starred, and then marks them inactive. It does not delete beacon
     * rows; removeAllInactiveBeacons does that later.
     */
    public void deactivateOrphanBeacons() {
        Calendar cal = Calendar.getInstance();

        // DEFAULT_EXPIRATION_PERIOD is two minutes. location_time_active is compared against this
        // value as epoch milliseconds from Calendar, so callers must store activeTime on that same
        // clock.
        long threshold = cal.getTimeInMillis() - IConstants.DEFAULT_EXPIRATION_PERIOD;
        // Coupons must be removed before the update below. Once that update runs, those beacons
        // are no longer active and getActiveBeacons would not return them.
        List<Beacon> activeBeacons = getActiveBeacons();
        for (Beacon b : activeBeacons) {
            // Example with a period of 120000 ms and a current time of 1000000: the threshold is
            // 880000. A beacon activated at 870000 loses its unstarred coupons, and one activated
            // at 900000 is left alone.
            if (b.getActiveTime() < threshold) {
                removeAllNonStarredCouponsByBeacon(b.getId());
            }
        }

        // The same threshold value is used for the coupon loop and the update, so both pick the
        // same beacons unless another thread changes rows in between. The threshold is bound as
        // decimal text.
        String[] whereArgs = {Long.toString(threshold),  "true"};
        ContentValues args = new ContentValues();
        args.put("location_active", "false");

        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            assert db != null;
            // A single statement flips every matching active row to "false" and leaves
            // location_time_active as it was.
            db.update("locations", args, "location_time_active<? AND location_active=?", whereArgs);
            if (LOG_ENABLED) Log.i(LOG_TAG, "expired orphan beacons");
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Empties the locations table completely. The coupons table and redeemed_coupons are left
     * untouched, so coupons tied to these beacon revel ids stay.
     */
    public void removeAllBeacons() {
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            assert db != null;
            db.delete("locations",null,null);
            if(LOG_ENABLED) Log.i(LOG_TAG, "all locations removed");
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Deletes every location row with this revel id, whatever its active or disliked state. That
     * beacon's coupons are not removed here.
     */
    public void removeBeaconByRevelId(String revelId) {
        String[] whereArgs = {revelId};
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            assert db != null;
            db.delete("locations", "location__revel_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"removing beacon id= "+revelId);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A null id becomes the text "null" through String.valueOf. Both conditions must hold on the
     * same row for the result to be true.
     */
    public Boolean checkIfActiveBeaconExists(String beaconId) {
        String[] selectionArgs = {String.valueOf(beaconId), "true"};
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"location__revel_id"};

        try {
            db = openDatabase();
            assert db != null;
            // Matches rows whose location_active is the text "true", so this returns true for a
            // known beacon that is currently stored as active.
            cursor = db.query("locations", cols, "location__revel_id=? AND location_active=?", selectionArgs, null, null, null);

            boolean result = (cursor.moveToFirst() && cursor.getCount() != 0);
            cursor.close();
            return result;
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) { }
        }

    }

    /**
     * Marks the local coupon row redeemed by coupon_id, then records the coupon's revel id in
     * redeemed_coupons under a column also named coupon_id. The two writes are not in a
     * transaction, so each one takes effect on its own.
     */
    public void redeemCoupon(int couponId, String couponRevelId) {
        String[] whereArgs = {Integer.toString(couponId)};
        SQLiteDatabase db = null;
        ContentValues args = new ContentValues();
        args.put("coupon_redeemed", 1);
        try {
            db = openDatabase();
            assert db != null;
            db.update("coupons", args, "coupon_id=?", whereArgs);
            ContentValues redeemedArgs = new ContentValues();
            redeemedArgs.put("coupon_id", couponRevelId);
            // The value stored is the revel id string, not the local id. getRedeemedCoupons
            // therefore returns revel ids.
            db.insert("redeemed_coupons", null, redeemedArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"coupon redeemed id=" + couponId);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            }
            catch(Exception ignored) { }
        }
    }

    /**
     * Clears the dislike mark by internal location_id. The beacon then shows up in getBeacons
     * again and becomes eligible for removeAllInactiveBeacons.
     */
    public void likeBeacon(int id) {
        String[] whereArgs = {Integer.toString(id)};
        SQLiteDatabase db = null;
        ContentValues args = new ContentValues();
        args.put("location_disliked", "false");
        try {
            db = openDatabase();
            assert db != null;
            db.update("locations", args, "location_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"beacon liked id=" + id);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Marks the beacon disliked by internal location_id. This hides it from getBeacons and
     * protects its row from removeAllInactiveBeacons.
     */
    public void dislikeBeacon(int id) {
        String[] whereArgs = {Integer.toString(id)};
        SQLiteDatabase db = null;
        ContentValues args = new ContentValues();
        args.put("location_disliked", "true");
        try {
            db = openDatabase();
            assert db != null;
            db.update("locations", args, "location_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"beacon disliked id=" + id);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) { }
        }

    }

    /**
     * Sets the starred text on one coupon by local id. Starred coupons are kept by
     * removeAllNonStarredCouponsByBeacon and therefore by the orphan sweep.
     */
    public void starCoupon(int id) {
        String[] whereArgs = {Integer.toString(id)};
        SQLiteDatabase db = null;
        ContentValues args = new ContentValues();
        args.put("coupon_starred", "true");
        try {
            db = openDatabase();
            assert db != null;
            db.update("coupons", args, "coupon_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"coupon starred id=" + id);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) { }
        }

    }

    /**
     * Writes "false", after which the coupon is deleted by the next
     * removeAllNonStarredCouponsByBeacon call for its beacon.
     */
    public void unstarCoupon(int id) {
        String[] whereArgs = {Integer.toString(id)};
        SQLiteDatabase db = null;
        ContentValues args = new ContentValues();
        args.put("coupon_starred", "false");
        try {
            db = openDatabase();
            assert db != null;
            db.update("coupons", args, "coupon_id=?", whereArgs);
            if(LOG_ENABLED) Log.i(LOG_TAG,"coupon unstarred id=" + id);
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) { }
        }

    }

    /**
     * Looks a coupon up by its revel id and fills it from the first matching row.
     */
    public Media getCouponByRevelId(String revelId) {
        // The Media is created before the query, so when no row matches the method still returns a
        // non-null object with whatever default values Media has. A null check cannot detect a
        // missing coupon.
        Media temp = new Media();

        String[] selectionArgs = {revelId};
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] cols = {"coupon_id",
                "coupon_revel_id",
                "coupon_name",
                "coupon_file_url",
                "coupon_thumb_url",
                "coupon_type",
                "coupon_expiration",
                "coupon_starred",
                "coupon_registration",
                "coupon_tags",
                "coupon_beacon_revel_id",
                "coupon_iscoupon",
                "coupon_redeemed",
                "coupon_isrequest"};


        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("coupons", cols, "coupon_revel_id=?", selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                temp.setId(cursor.getInt(0));
                temp.setRevelId(cursor.getString(1));
                temp.setTitle(cursor.getString(2));
                temp.setImage(cursor.getString(3));
                temp.setThumbUrl(cursor.getString(4));
                temp.setType(cursor.getInt(5));
                temp.setExpirationDate(cursor.getString(6));
                temp.setStarred(Boolean.parseBoolean(cursor.getString(7)));
                temp.setRegistrationKey(cursor.getString(8));
                temp.setBody(cursor.getString(9));
                temp.setBeaconRevelId(cursor.getString(10));
                temp.setIsCoupon(cursor.getInt(11) != 0);
                temp.setRedeemed(cursor.getInt(12) != 0);
                temp.setIsRequest(cursor.getInt(13) != 0);
            }
            cursor.close();
        }
        finally{
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {}

        }

        return temp;

    }

    /**
     * Lists the revel ids recorded by redeemCoupon, in the table's row order. The same id appears
     * more than once if a coupon was redeemed more than once.
     */
    public List<String> getRedeemedCoupons() {
        List<String> redeemedIds = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase db = null;

        String[] col = {"coupon_id"};


        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("redeemed_coupons", col, null, null, null, null, null);

            cursor.moveToFirst();


            while (!cursor.isAfterLast()) {
                String result = "" + cursor.getString(0);

                if (!result.equals("")) {
                    redeemedIds.add(result);
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        finally{
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {}
        }

        return redeemedIds;
    }

    /**
     * Reads all coupons and filters in Java instead of in SQL. A coupon counts as not starred
     * whenever its starred text does not parse as true, including when it is NULL.
     */
    public List<Media> getNonStarredCoupons() {
        List<Media> revelMedias = new ArrayList<>();
        Media temp;

        Cursor cursor;
        SQLiteDatabase db = null;
        String[] cols = {"coupon_id",
                "coupon_revel_id",
                "coupon_name",
                "coupon_file_url",
                "coupon_thumb_url",
                "coupon_type",
                "coupon_expiration",
                "coupon_starred",
                "coupon_registration",
                "coupon_tags",
                "coupon_beacon_revel_id",
                "coupon_iscoupon",
                "coupon_redeemed",
                "coupon_isrequest"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("coupons", cols, null, null, null, null, null);


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                temp = new Media();
                temp.setId(cursor.getInt(0));
                temp.setRevelId(cursor.getString(1));
                temp.setTitle(cursor.getString(2));
                temp.setImage(cursor.getString(3));
                temp.setThumbUrl(cursor.getString(4));
                temp.setType(cursor.getInt(5));
                temp.setExpirationDate(cursor.getString(6));
                temp.setStarred(Boolean.parseBoolean(cursor.getString(7)));
                temp.setRegistrationKey(cursor.getString(8));
                temp.setBody(cursor.getString(9));
                temp.setBeaconRevelId(cursor.getString(10));
                temp.setIsCoupon(cursor.getInt(11) != 0);
                temp.setRedeemed(cursor.getInt(12) != 0);
                temp.setIsRequest(cursor.getInt(13) != 0);

                // Only coupons that decoded as not starred are kept; all other rows are read and
                // then discarded.
                if (!temp.isStarred()) {
                    revelMedias.add(temp);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return revelMedias;
    }

    /**
     * The mirror image of getNonStarredCoupons: it reads every coupon and keeps only those whose
     * starred text parses as true.
     */
    public List<Media> getStarredCoupons() {
        List<Media> revelMedias = new ArrayList<>();
        Media temp;

        Cursor cursor;
        SQLiteDatabase db = null;
        String[] cols = {"coupon_id",
                "coupon_revel_id",
                "coupon_name",
                "coupon_file_url",
                "coupon_thumb_url",
                "coupon_type",
                "coupon_expiration",
                "coupon_starred",
                "coupon_registration",
                "coupon_tags",
                "coupon_beacon_revel_id",
                "coupon_iscoupon",
                "coupon_redeemed",
                "coupon_isrequest"};

        try {
            db = openDatabase();
            assert db != null;
            cursor = db.query("coupons", cols, null, null, null, null, null);


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                temp = new Media();
                temp.setId(cursor.getInt(0));
                temp.setRevelId(cursor.getString(1));
                temp.setTitle(cursor.getString(2));
                temp.setImage(cursor.getString(3));
                temp.setThumbUrl(cursor.getString(4));
                temp.setType(cursor.getInt(5));
                temp.setExpirationDate(cursor.getString(6));
                temp.setStarred(Boolean.parseBoolean(cursor.getString(7)));
                temp.setRegistrationKey(cursor.getString(8));
                temp.setBody(cursor.getString(9));
                temp.setBeaconRevelId(cursor.getString(10));
                temp.setIsCoupon(cursor.getInt(11) != 0);
                temp.setRedeemed(cursor.getInt(12) != 0);
                temp.setIsRequest(cursor.getInt(13) != 0);

                if (temp.isStarred()) {
                    revelMedias.add(temp);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        finally {
            try {
                if(db != null) {
                    closeDatabase();
                }
            } catch (Exception ignored) {
            }
        }

        return revelMedias;
    }

    /**
     * Returns at once and runs the copy on an AsyncTask. The outcome is returned from
     * doInBackground but not reported back to the caller.
     */
    public void exportDatabase() {
        new ExportDatabaseFileTask().execute();
    }

    /**
     * An inner, non-static class, so it reads the outer static helper and the LOG_ENABLED flag.
     * The String arguments passed to execute are ignored.
     */
    private class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... args) {
            // Reads the file of the database the helper opened while the shared connection may
            // still be open. Writes not yet flushed to that file are not part of the copy.
            File dbFile =
                    new File(helper.getReadableDatabase().getPath());

            // A File built from the external storage directory and an empty child name points at
            // that directory itself. mkdirs runs only when the directory does not exist.
            File exportDir = new File(Environment.getExternalStorageDirectory(), "");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            // The copy uses the database file's own name, so each export overwrites the previous
            // one in the same directory.
            File file = new File(exportDir, dbFile.getName());

            try {
                // createNewFile returns false if the file already exists, and that result is
                // ignored. The FileOutputStream in copyFile truncates and overwrites the file
                // anyway.
                file.createNewFile();
                this.copyFile(dbFile, file);
                if(LOG_ENABLED) Log.i(LOG_TAG,"database exported");
                return true;
            } catch (IOException e) {
                if(LOG_ENABLED) Log.e(LOG_TAG,"unable to export database");
                e.printStackTrace();
                // Any IOException from creating or copying the file ends here with false. Other
                // exception types are not caught.
                return false;
            }
        }

        /**
         * Copies the source file into the destination by channel transfer. Closing a FileChannel
         * obtained from a stream also closes that stream, so the two close calls release both
         * files.
         */
        void copyFile(File src, File dst) throws IOException {
            FileInputStream inStream = new FileInputStream(src);
            FileOutputStream outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            try {
                // A single transferTo call is asked to move the whole file, from position 0 to the
                // source's size at the moment of the call.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                // The channels come from getChannel on already opened streams, so they are
                // non-null and both are closed even if the transfer throws.
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
    }
}
