/*
 * Defines the SQLite schema for a local store of beacon locations, coupons and redeemed coupon
 * ids, and hands out one shared helper per process. getInstance builds the helper lazily on the
 * application context. SQLiteOpenHelper then calls onCreate for a new database file, which builds
 * every table at the current version, or onUpgrade when it finds an older file, which replays each
 * step from the stored version onward. The column-name constants are public so that other code can
 * build queries with exactly the names used here.
 */
package com.soldavan.adhawk.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RevelDBHelper extends SQLiteOpenHelper {

    /**
     * Process-wide singleton, set on the first getInstance call and reused after that.
     */
    private static RevelDBHelper sInstance;
    public static final String DATABASE_NAME = "revelbeaconlibrary.db";
    /**
     * Version handed to SQLiteOpenHelper; raising it makes devices with an older file run
     * onUpgrade. Each bump needs a matching step in onUpgrade and the same column in createTables,
     * because fresh installs never run onUpgrade.
     */
    private static int DATABASE_VERSION = 6;

    // BEACON
    public static final String LOCATION_TABLE = "locations";
    public static final String LOCATION_ID = "location_id";
    /**
     * The string has two underscores. Existing databases were created with this exact column name,
     * so queries must keep it as is.
     */
    public static final String LOCATION_REVEL_ID = "location__revel_id";
    public static final String LOCATION_NAME = "location_name";
    public static final String LOCATION_LONG = "location_long";
    public static final String LOCATION_LAT = "location_lat";
    public static final String LOCATION_ADDRESS = "location_address";
    public static final String LOCATION_ADDRESS2 = "location_address2";
    public static final String LOCATION_CITY = "location_city";
    public static final String LOCATION_STATE = "location_state";
    public static final String LOCATION_ZIP = "location_zip";
    public static final String LOCATION_COUNTRY = "location_country";
    public static final String LOCATION_DISLIKED = "location_disliked";
    public static final String LOCATION_TAGS = "location_tags";
    public static final String LOCATION_REGISTRATIONKEY = "location_registrationkey";
    public static final String LOCATION_CALIBRATION = "location_calibration";
    public static final String LOCATION_RANGE = "location_range";
    public static final String LOCATION_MACADDRESS = "location_macaddress";
    public static final String LOCATION_RATING = "location_rating";
    public static final String LOCATION_PHONE = "location_phone";
    public static final String LOCATION_EMAIL = "location_email";
    public static final String LOCATION_WEBSITE = "location_website";
    public static final String LOCATION_ACTIVE = "location_active";
    public static final String LOCATION_TIME_ACTIVE = "location_time_active";
    public static final String LOCATION_ACTIVE_START = "location_active_start";
    public static final String LOCATION_ICON_URL = "location_icon_url";
    public static final String LOCATION_LAST_DISTANCE = "location_last_distance";
    public static final String LOCATION_NOTIFICATION_DELAY = "location_notification_delay";

    // COUPON
    public static final String COUPON_TABLE = "coupons";
    public static final String COUPON_ID = "coupon_id";
    public static final String COUPON_ORDER = "coupon_order";
    public static final String COUPON_REVEL_ID = "coupon_revel_id";
    public static final String COUPON_NAME = "coupon_name";
    public static final String COUPON_FILE_URL = "coupon_file_url";
    public static final String COUPON_THUMB_URL = "coupon_thumb_url";
    public static final String COUPON_TYPE = "coupon_type";
    public static final String COUPON_EXPIRATION = "coupon_expiration";
    public static final String COUPON_STARRED = "coupon_starred";
    public static final String COUPON_REGISTRATION= "coupon_registration";
    public static final String COUPON_TAGS = "coupon_tags";
    public static final String COUPON_BEACON_REVEL_ID = "coupon_beacon_revel_id";
    public static final String COUPON_IS_COUPON = "coupon_iscoupon";
    public static final String COUPON_IS_REDEEMED = "coupon_redeemed";
    public static final String COUPON_IS_REQUEST = "coupon_isrequest";

    // SCHEDULE AND REDEEMED COUPONS
    public static final String SCHEDULE_TABLE = "schedules";
    public static final String REDEEMED_COUPONS = "redeemed_coupons";
    public static final String REDEEMED_ID = "redeemed_id";
    /**
     * Same string as COUPON_ID, but in redeemed_coupons it is a TEXT column rather than the
     * INTEGER key of coupons.
     */
    public static final String REDEEMED_COUPON_ID = "coupon_id";

    /**
     * Private so that instances only come from getInstance.
     */
    private RevelDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static RevelDBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new RevelDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each check is a separate if, not else-if, so steps run in sequence. For example,
        // oldVersion 3 runs the <4, <5 and <6 blocks in that order and ends at version 6.
        // newVersion is not read.
        if(oldVersion < 2){
            String Q = "ALTER TABLE " + LOCATION_TABLE + " ADD COLUMN " + LOCATION_ICON_URL + " TEXT";
            db.execSQL(Q);
        }
        if(oldVersion < 3){
            String Q = "ALTER TABLE " + LOCATION_TABLE + " ADD COLUMN " + LOCATION_LAST_DISTANCE + " TEXT";
            db.execSQL(Q);
        }
        if(oldVersion < 4){
            // The three flag columns are INTEGER, matching their types in createTables.
            String Q = "ALTER TABLE " + COUPON_TABLE + " ADD COLUMN " + COUPON_IS_COUPON + " INTEGER";
            String Q2 = "ALTER TABLE " + COUPON_TABLE + " ADD COLUMN " + COUPON_IS_REDEEMED + " INTEGER";
            String Q3 = "ALTER TABLE " + COUPON_TABLE + " ADD COLUMN " + COUPON_IS_REQUEST + " INTEGER";
            db.execSQL(Q);
            db.execSQL(Q2);
            db.execSQL(Q3);

        }
        if(oldVersion < 5){
            // Same DDL as qsRedeemed in createTables, so upgraded and fresh databases get an
            // identical table.
            String Q = "CREATE TABLE " + REDEEMED_COUPONS + " (" + REDEEMED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+ REDEEMED_COUPON_ID+" TEXT);";
            db.execSQL(Q);
        }

        if(oldVersion < 6){
            String Q = "ALTER TABLE " + LOCATION_TABLE + " ADD COLUMN " + LOCATION_NOTIFICATION_DELAY + " INTEGER";
            db.execSQL(Q);
        }
    }

    /**
     * Builds the final schema directly, including every column later added by onUpgrade, so a
     * fresh version-6 install matches a database upgraded from version 1.
     */
    private void createTables(SQLiteDatabase db){
        // Latitude, longitude and most other location fields are stored as TEXT. Only the id and
        // the notification delay are INTEGER.
        String qsLocations = "CREATE TABLE " + LOCATION_TABLE + " (" +
                LOCATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                LOCATION_REVEL_ID + " TEXT, " +
                LOCATION_NAME + " TEXT, " +
                LOCATION_LONG + " TEXT, " +
                LOCATION_LAT + " TEXT, " +
                LOCATION_ADDRESS + " TEXT, " +
                LOCATION_ADDRESS2 + " TEXT, " +
                LOCATION_CITY + " TEXT, " +
                LOCATION_STATE + " TEXT, " +
                LOCATION_ZIP + " TEXT, " +
                LOCATION_COUNTRY + " TEXT, " +
                LOCATION_DISLIKED + " TEXT, " +
                LOCATION_TAGS + " TEXT, " +
                LOCATION_REGISTRATIONKEY + " TEXT, " +
                LOCATION_CALIBRATION + " TEXT, " +
                LOCATION_RANGE + " TEXT, " +
                LOCATION_MACADDRESS + " TEXT, " +
                LOCATION_RATING + " TEXT, " +
                LOCATION_PHONE + " TEXT, " +
                LOCATION_EMAIL + " TEXT, " +
                LOCATION_WEBSITE + " TEXT, " +
                LOCATION_ACTIVE + " TEXT, " +
                LOCATION_TIME_ACTIVE + " TEXT, " +
                LOCATION_ACTIVE_START+ " TEXT, " +
                LOCATION_ICON_URL+ " TEXT, "+
                LOCATION_LAST_DISTANCE+ " TEXT, "+
                LOCATION_NOTIFICATION_DELAY+ " INTEGER);";
        db.execSQL(qsLocations);


        // coupon_order and the three flag columns are INTEGER; all other coupon fields are TEXT.
        String qsCoupons = "CREATE TABLE " + COUPON_TABLE + " (" +
                COUPON_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COUPON_ORDER + " INTEGER, " +
                COUPON_REVEL_ID + " TEXT, " +
                COUPON_NAME + " TEXT, " +
                COUPON_FILE_URL + " TEXT, " +
                COUPON_THUMB_URL + " TEXT, " +
                COUPON_TYPE + " TEXT, " +
                COUPON_EXPIRATION + " TEXT, " +
                COUPON_STARRED + " TEXT, " +
                COUPON_REGISTRATION + " TEXT, " +
                COUPON_TAGS + " TEXT, " +
                COUPON_BEACON_REVEL_ID + " TEXT, " +
                COUPON_IS_COUPON + " INTEGER, " +
                COUPON_IS_REDEEMED + " INTEGER, " +
                COUPON_IS_REQUEST + " INTEGER);";
        db.execSQL(qsCoupons);

        String qsRedeemed = "CREATE TABLE " + REDEEMED_COUPONS + " (" + REDEEMED_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+ REDEEMED_COUPON_ID+" TEXT);";
        db.execSQL(qsRedeemed);
    }
}
