package com.soldavan.adhawk.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class BeaconClient implements Parcelable {

    private static final String LOG_TAG = BeaconClient.class.getSimpleName();
    private static final Boolean LOG_ENABLED = false;
    public static final String BEACON_CLIENT_PREF = "beacon_client";

    /**
     * Static, so it only records the last start or stop call made in this process. It starts out
     * false whenever the process restarts, whatever the services are doing.
     */
    private static boolean discoveryActive = false;

    @Expose
    private String apiKey;

    /**
     * Frequency (in milliseconds) between Bluetooth LE device scans.
     */
    @Expose
    private int scanInterval = IConstants.DEFAULT_SCAN_INTERVAL;

    /**
     * Length (in milliseconds) Bluetooth LE devices are scanned for.
     */
    @Expose
    private int scanPeriod = IConstants.DEFAULT_SCAN_PERIOD;

    /**
     * Length (in milliseconds) until a beacon that has not been scanned for is
     * considered out of range.
     */
    @Expose
    private int expirationPeriod = IConstants.DEFAULT_EXPIRATION_PERIOD;

    /**
     * Locative media post radius in meters.
     */
    @Expose
    private float geofenceRadius = IConstants.DEFAULT_GEOFENCE_RADIUS;

    /**
     * Locative media post radius for during the updateUserLocation and fetchGeofences calls
     */
    @Expose
    private float locationRadius = 16093.4f;


    /**
     * Starts the BeaconScanService automatically on device boot. Defaults to true.
     */
    @Expose
    private boolean startOnBoot = true;

    /**
     * Auto create a user profile. Defaults to false.
     */
    @Expose
    private boolean userProfile = false;

    @Expose
    private List<Region> regions = new ArrayList<>();

    private Context context;

    protected BeaconClient(Context context) {
        this.context = context;
    }

    /**
     * Reads must follow the exact order of writeToParcel. The regions list already exists from its
     * field initializer, so readTypedList fills that list.
     */
    public BeaconClient(Parcel in) {
        setApiKey(in.readString());
        setScanInterval(in.readInt());
        setExpirationPeriod(in.readInt());
        setGeofenceRadius(in.readFloat());
        setLocationRadius(in.readFloat());
        setStartOnBoot(in.readByte() != 0);
        setUserProfile(in.readByte() != 0);
        in.readTypedList(regions, Region.CREATOR);
        setScanPeriod(in.readInt());
    }

    /**
     * Reads the saved JSON with a plain Gson. If nothing is saved, fromJson on a null string gives
     * null and defaults are built, which also saves them. The result stays null if the build
     * throws.
     */
    static BeaconClient fromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new GsonBuilder()
                .create();
        BeaconClient beaconClient = gson.fromJson(prefs.getString(BEACON_CLIENT_PREF, null), BeaconClient.class);

        if (beaconClient == null) {
            // Build default values
            try {
                beaconClient = new Builder(context).build();
            } catch (MalformedRevelBeaconException e) {
                // TODO: Determine how to handle
            }
        } else {
            // When fetching from Preferences, need to reinitialize the context
            beaconClient.context = context;
        }

        return beaconClient;
    }

    public String getApiKey() {
        return apiKey;
    }

    protected BeaconClient setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    protected BeaconClient setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
        return this;
    }

    public int getExpirationPeriod() {
        return expirationPeriod;
    }

    protected BeaconClient setExpirationPeriod(int expirationPeriod) {
        this.expirationPeriod = expirationPeriod;
        return this;
    }

    public float getGeofenceRadius() {
        return geofenceRadius;
    }

    protected BeaconClient setGeofenceRadius(float geofenceRadius) {
        this.geofenceRadius = geofenceRadius;
        return this;
    }

    public boolean isUserProfile() {
        return userProfile;
    }

    protected BeaconClient setUserProfile(boolean userProfile) {
        this.userProfile = userProfile;
        return this;
    }

    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    protected BeaconClient setStartOnBoot(boolean startOnBoot) {
        this.startOnBoot = startOnBoot;
        return this;
    }

    /**
     * Returns the live list. Builder.addRegionFilter adds to it directly.
     */
    public List<Region> getRegions() {
        return regions;
    }

    protected BeaconClient setRegions(ArrayList<Region> regions) {
        this.regions = regions;
        return this;
    }

    public int getScanPeriod() {
        return scanPeriod;
    }

    protected void setScanPeriod(int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public float getLocationRadius() {
        return locationRadius;
    }

    protected void setLocationRadius(float locationRadius) {
        this.locationRadius = locationRadius;
    }

    public static boolean isDiscoveryActive() {
        return discoveryActive;
    }

    public void connect() {
        startBackgroundService(context, this);
    }

    public void disconnect() {
        stopBackgroundService(context);
    }

    /**
     * Starts the location service with a one-time location update and marks discovery as active.
     */

    public static void startBackgroundService(Context context, BeaconClient beaconClient) {
        // START_UPDATE asks LocationService to start updates. The flag is set without checking that
        // the service actually started.
        context.startService(getStartLocationUpdateIntent(context, beaconClient));

        discoveryActive = true;
    }

    /**
     * Shuts down in three steps: stop location updates (STOP_UPDATE), send REMOVE_ALL to
     * GeofenceUpdateReceiver, then stop the scan service.
     */
    public static void stopBackgroundService(Context context) {
        context.startService(getStopLocationUpdateIntent(context));
        Intent gfIntent = new Intent(context, GeofenceUpdateReceiver .class);
        gfIntent.putExtra("com.soldavan.adhawk.lib.GEOFENCE_UPDATE_EXTRA", GeofenceUpdateReceiver.REMOVE_ALL);
        context.sendBroadcast(gfIntent);
        Intent intent;
        // Must pick the class the same way as forceBeaconScanServiceOn, or a different service is
        // stopped from the one that was started.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            intent = new Intent(context, BeaconScanServiceLe.class);
        } else {
            intent = new Intent(context, BeaconScanServiceClassic.class);
        }
        context.stopService(intent);
        discoveryActive = false;

    }

    /**
     * Force BeaconScanService to start. Only use this method if there is an issue with the BeaconScanService.  This
     * is a way to re-initialize the service. By default, the service starts up on boot and only
     * needs to be started if the service issue fatal.
     */
    public static void forceBeaconScanServiceOn(Context context) {
        Intent intent;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (LOG_ENABLED) {
                Log.i(LOG_TAG, "using BLE");
            }
            intent = new Intent(context, BeaconScanServiceLe.class);
        } else {
            if (LOG_ENABLED) {
                Log.i(LOG_TAG, "using non-BLE");
            }
            intent = new Intent(context, BeaconScanServiceClassic.class);
        }

        context.startService(intent);
        discoveryActive = true;
    }

    /**
     * Force BeaconScanService to stop. Only use this method if there is an active BeaconScanService.
     */
    public static void forceBeaconScanServiceOff(Context context) {
        Intent intent;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (LOG_ENABLED) {
                Log.i(LOG_TAG, "using BLE");
            }
            intent = new Intent(context, BeaconScanServiceLe.class);
        } else {
            if (LOG_ENABLED) {
                Log.i(LOG_TAG, "using non-BLE");
            }
            intent = new Intent(context, BeaconScanServiceClassic.class);
        }

        context.stopService(intent);
        discoveryActive = false;
    }

    /**
     * Fetch a list of all Beacon objects currently in the local database.
     *
     * @param context An Android Context
     * @return a list of Beacon objects
     */
    public static List<Beacon> retrieveAllBeacons(Context context) {
        return RevelDAO.getInstance(context).getBeacons();
    }

    /**
     * Fetch a list of currently active Beacon objects in the local database.
     *
     * @param context An Android Context
     * @return a list of Beacon objects
     */
    public static List<Beacon> retrieveActiveBeacons(Context context) {
        return RevelDAO.getInstance(context).getActiveBeacons();
    }

    /**
     * This is a convenience method that processes user registration or update. If you enable the
     * user profile on BeaconClient.Builder, then this method is not necessary as registration is
     * performed automatically.
     *
     * @param user    the user to register or update
     * @param context Android Context
     */
    public static void updateUser(User user, Context context) {
        // Check for previous user registration tag
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Holds the id of an already registered user. Null means no registration has been stored
        // yet.
        String tag = sharedPreferences.getString("user_pref_tag", null);

        if (tag == null) {
            // This is a new user
            new UserCreateTask(context).execute(user);
        } else {
            // This is a previously registered user
            user.setId(tag);
            new UserUpdateTask(context).execute(user);
        }
    }

    /**
     * Sends the same start intent as connect but leaves discoveryActive as it is.
     */
    public void forceUpdate() {
        context.startService(getStartLocationUpdateIntent(context, this));
    }

    /**
     * Request Revel Digital to register user device.
     *
     * @param user    the user to register
     * @param context Android context
     */
    private static void registerNewUser(User user, Context context) {
        new UserCreateTask(context).execute(user);
    }

    private static Intent getStartLocationUpdateIntent(Context context, BeaconClient beaconClient) {
        final Intent intent = new Intent(context, LocationService.class);
        // START_UPDATE here and STOP_UPDATE in getStopLocationUpdateIntent tell the two requests
        // apart under the same extra key.
        intent.putExtra("com.soldavan.adhawk.lib.LOCATION_UPDATE_EXTRA", LocationService.START_UPDATE);
        return intent;
    }

    private static Intent getStopLocationUpdateIntent(Context context) {
        final Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("com.soldavan.adhawk.lib.LOCATION_UPDATE_EXTRA", LocationService.STOP_UPDATE);
        return intent;
    }

    // START Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly. Booleans are written as the bytes
        // 1 and 0.
        dest.writeString(getApiKey());
        dest.writeInt(getScanInterval());
        dest.writeInt(getExpirationPeriod());
        dest.writeFloat(getGeofenceRadius());
        dest.writeFloat(getLocationRadius());
        dest.writeByte((byte) (startOnBoot ? 1 : 0));
        dest.writeByte((byte) (userProfile ? 1 : 0));
        dest.writeTypedList(regions);
        dest.writeInt(getScanPeriod());
    }

    public static final Parcelable.Creator<BeaconClient> CREATOR = new Creator<BeaconClient>() {

        @Override
        public BeaconClient createFromParcel(Parcel source) {
            return new BeaconClient(source);
        }

        @Override
        public BeaconClient[] newArray(int size) {
            return new BeaconClient[size];
        }
    };
    // END Parcelable implementation

    public static class Builder {

        /**
         * The Builder changes this one instance, and build returns that same object. Builder calls
         * made after build still change it.
         */
        private BeaconClient beaconClient;

        public Builder(Context context) {
            beaconClient = new BeaconClient(context);
        }

        /**
         * Saves the settings, then registers a user if userProfile is on and no user id is stored
         * yet. If JSON serialization fails, the failure is only logged: the boot flag is still
         * saved but the JSON is not.
         */
        public BeaconClient build() throws MalformedRevelBeaconException {



            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(beaconClient.context);
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();

            // Kept under its own key as well as inside the JSON.
            editor.putBoolean("beacon_start_on_boot", beaconClient.isStartOnBoot());

            try {
                // Only @Expose fields are written, which keeps the context out of the JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                String json = gson.toJson(beaconClient, BeaconClient.class);
                editor.putString(BEACON_CLIENT_PREF, json);
            } catch (Exception ex) {
                Log.w("ContentValues", ex);
            }

            // apply writes to disk later, but the in-memory preferences change at once, so the
            // read below already sees this edit.
            editor.apply();

            if (beaconClient.isUserProfile()) {
                String user = sharedPreferences.getString("user_pref_tag", null);
                // Registration starts only when no user id is stored. With the defaults,
                // userProfile is false and this never runs.
                if (user == null) {
                    registerNewUser(new User(), beaconClient.context);
                }
            }

            return beaconClient;
        }

        public Builder addRegionFilter(Region region) {
            beaconClient.getRegions().add(region);
            return this;
        }

        public Builder apiKey(String apiKey) {
            beaconClient.setApiKey(apiKey);
            return this;
        }

        public Builder scanInterval(int scanInterval) {
            beaconClient.setScanInterval(scanInterval);
            return this;
        }

        public Builder scanPeriod(int scanPeriod) {
            beaconClient.setScanPeriod(scanPeriod);
            return this;
        }

        public Builder expirationPeriod(int expirationPeriod) {
            beaconClient.setExpirationPeriod(expirationPeriod);
            return this;
        }

        public Builder geofenceRadius(float geofenceRadius) {
            beaconClient.setGeofenceRadius(geofenceRadius);
            return this;
        }

        public Builder locationRadius(float locationRadius) {
            beaconClient.setLocationRadius(locationRadius);
            return this;
        }

        public Builder startOnBoot(boolean startOnBoot) {
            beaconClient.setStartOnBoot(startOnBoot);
            return this;
        }

        public Builder userProfile(boolean userProfile) {
            beaconClient.setUserProfile(userProfile);
            return this;
        }
    }

    /**
     * Declared as an inner class, so creating one needs an enclosing BeaconClient instance.
     */
    public class MalformedRevelBeaconException extends Exception {

        public MalformedRevelBeaconException() {
            super();
        }

        public MalformedRevelBeaconException(String detailMessage) {
            super(detailMessage);
        }

        public MalformedRevelBeaconException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
