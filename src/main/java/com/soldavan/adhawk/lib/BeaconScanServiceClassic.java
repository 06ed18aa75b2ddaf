/*
 * Runs classic Bluetooth discovery in repeating cycles and turns each device it finds into beacon
 * updates. onStartCommand starts the first cycle once. discover starts discovery, stops it after
 * the scan period and queues the next cycle after the client's scan interval, and it only retries
 * while the crash resolver recovers. Each found device is matched to a stored beacon by MAC
 * address, and its averaged RSSI becomes a distance. A beacon within its set distance is updated,
 * activated on first entry and given a fresh expiry, and onDestroy stops the cycle and turns
 * Bluetooth off only if it was off at creation.
 */
package com.soldavan.adhawk.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class BeaconScanServiceClassic extends BeaconScanService {

    private static final String LOG_TAG = BeaconScanServiceClassic.class.getSimpleName();
    private final Boolean LOG_ENABLED = false;

    private BluetoothAdapter bluetoothAdapter;
    private Handler discoverHandler;
    private Runnable discoverRun;
    private SharedPreferences prefs;
    private BeaconClient beaconClient;
    private BluetoothCrashResolver bluetoothCrashResolver;

    private final BroadcastReceiver bluetoothDeviceFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The RSSI is Short.MIN_VALUE when the extra is missing.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE) ;
                if (device == null)
                    return;
                // A reading above 0 is taken as an unsigned byte and shifted back, so 200 becomes
                // -56.
                if (rssi > 0)
                    rssi -= 256;
                final Boolean new_beacon;
                final RevelDAO db = RevelDAO.getInstance(getApplicationContext());
                final Beacon b = db.getBeaconByMacAddress(device.getAddress());
                // Only beacons already stored under this MAC address, and not disliked, are
                // handled.
                if (b == null || b.getDisliked())
                    return;

                // add the current RSSI to the data set and get a rolling total
                getRssiFilter(device.getAddress()).addMeasurement((int) rssi);
                // The new reading is added before the average is read, so the distance includes
                // it. The distance also depends on the beacon's calibration value.
                final double est_dist = getDistanceCalculator().calculateDistance(b.getCalibration(), getRssiFilter(device.getAddress()).calculateRssi());

                if (LOG_ENABLED)
                    Log.i(LOG_TAG, "beacon detected mac=" + device.getAddress() + " RSSI=" + Math.abs(rssi) + " DIST=" + est_dist + " NAME=" + b.getName());

                // new_beacon is true only for the first in-range reading while the beacon is
                // inactive. A reading beyond the beacon's distance still feeds the filter but
                // changes nothing else.
                new_beacon = est_dist <= b.getDistance() && !b.isActive();

                if (est_dist <= b.getDistance()) {

                    if (new_beacon) {
                        b.setActive(true);
                        b.setActiveTimeStart(Calendar.getInstance().getTimeInMillis());
                    }

                    b.setActiveTime(Calendar.getInstance().getTimeInMillis());
                    b.setLastDistance(est_dist);
                    db.updateBeacon(b);

                    if (new_beacon) {
                        // The user tag is null when the preference is unset.
                        activateBeacon(b, prefs.getString("user_pref_tag", null));
                    }

                    // The expiry is reset on every in-range reading, not only the first.
                    setBeaconExpiration(b);
                }
            }
        }
    };

    /**
     * Records whether Bluetooth was already on at creation, so onDestroy leaves it on in that
     * case.
     */
    private Boolean bluetoothAlreadyActive = false;
    /**
     * Guards against repeated start commands starting a second scan cycle.
     */
    private boolean started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (LOG_ENABLED)
            Log.i(LOG_TAG, "service created");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        getBluetoothAdapter();
        bluetoothCrashResolver = new BluetoothCrashResolver(this);
        bluetoothCrashResolver.start();
        //if bluetooth is already enabled when we get started, don't turn it off
        if (getBluetoothAdapter() != null &&
                getBluetoothAdapter().isEnabled()) {
            if (LOG_ENABLED)
                Log.i(LOG_TAG, "bluetooth already on");
            bluetoothAlreadyActive = true;
        }
        // Registered here and unregistered in onDestroy.
        registerReceiver(bluetoothDeviceFound, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        beaconClient = BeaconClient.fromPreferences(this);
        discoverHandler = new Handler();
        discoverRun = new Runnable() {
            @Override
            public void run() {
                discover(true);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LOG_ENABLED)
            Log.i(LOG_TAG, "service started");
        if (!started) {
            started = true;
            sendActiveStatusBroadcast(true);
            CheckBlueToothState();
            discover(true);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with started false.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bluetoothCrashResolver.stop();
        // discover(false) also clears every queued callback, so no scan restarts after
        // destruction.
        discover(false);
        unregisterReceiver(bluetoothDeviceFound);
        if (discoverHandler != null) {
            discoverHandler.removeCallbacks(discoverRun);
        }
        sendActiveStatusBroadcast(false);
        // This also turns Bluetooth off when CheckBlueToothState switched it on in onStartCommand.
        if (!bluetoothAlreadyActive &&
                getBluetoothAdapter() != null) {
            if (LOG_ENABLED)
                Log.i(LOG_TAG, "bluetooth not already on, disabling");
            getBluetoothAdapter().disable();
        } else {
            if (LOG_ENABLED)
                Log.i(LOG_TAG, "bluetooth already on, not disabling");
        }
        if (LOG_ENABLED)
            Log.i(LOG_TAG, "service destroyed");
    }

    /**
     * Clears any queued next scan and scan stop first, so only one scan cycle is ever pending and
     * none restarts after the service is destroyed. While the crash
     * resolver is recovering, no discovery starts and a retry is queued after the scan interval.
     */
    private void discover(boolean enable) {
        discoverHandler.removeCallbacksAndMessages(null);
        if (getBluetoothAdapter() != null) {
            if (enable && bluetoothCrashResolver.isRecoveryInProgress()) {
                discoverHandler.postDelayed(discoverRun, beaconClient.getScanInterval());
            } else if (enable) {
                // stop discovery after the scan window, then schedule the next scan
                discoverHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getBluetoothAdapter().cancelDiscovery();
                        discoverHandler.postDelayed(discoverRun, beaconClient.getScanInterval());
                    }
                }, IConstants.DEFAULT_SCAN_PERIOD);
                // The stop callback is queued before discovery starts. After DEFAULT_SCAN_PERIOD
                // it cancels discovery and queues discoverRun after the scan interval, which forms
                // the next cycle.
                getBluetoothAdapter().startDiscovery();
                if (LOG_ENABLED)
                    Log.i(LOG_TAG, "scanning...");
            } else {
                getBluetoothAdapter().cancelDiscovery();
            }
        }
    }

    @Override
    protected BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            // Cached after the first lookup; it stays null on a device without Bluetooth, which
            // callers check for.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }
}
