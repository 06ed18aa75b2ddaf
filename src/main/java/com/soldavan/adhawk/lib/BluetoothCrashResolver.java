/*
 * Counts distinct device addresses reported by scans, and restarts the Bluetooth adapter when the
 * count passes a limit. start registers for adapter state broadcasts and stop unregisters, so they
 * must be called as a pair. notifyScannedDevice feeds the count and, past the limit, stops the
 * reporting scan and disables the adapter. The receiver then enables the adapter again when it
 * reports STATE_OFF, and finishRecovery resets the count when it reports STATE_ON. Scan code
 * checks isRecoveryInProgress to hold off meanwhile.
 */
package com.soldavan.adhawk.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Works around the Android 4.4 Bluetooth stack crash that strikes once the stack has seen about
 * 1990 distinct device addresses. The scan services report every device they see; past that
 * count Bluetooth is turned off and on again, which clears the stack's device list. While that
 * recovery runs the services hold off scanning.
 */
public class BluetoothCrashResolver {
    private static final String LOG_TAG = BluetoothCrashResolver.class.getSimpleName();
    private final Boolean LOG_ENABLED = false;

    /**
     * The number of distinct device addresses at which the Bluetooth stack crashes.
     */
    private static final int BLUEDROID_MAX_BLUETOOTH_MAC_COUNT = 1990;

    private final Context context;
    /**
     * Each address is held once, so repeat sightings of a device do not raise the count. Adds and
     * the clear lock on the set itself.
     */
    private final Set<String> distinctBluetoothAddresses = new HashSet<String>();
    /**
     * True from startRecovery until the adapter reports STATE_ON again.
     */
    private boolean recoveryInProgress = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (LOG_ENABLED) Log.d(LOG_TAG, "bluetooth state changed to " + state);
                // State changes outside a recovery, such as the user switching Bluetooth, are
                // ignored.
                if (!recoveryInProgress) {
                    return;
                }
                if (state == BluetoothAdapter.STATE_OFF) {
                    // The first half of the recovery is done: turn Bluetooth back on.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        adapter.enable();
                    }
                } else if (state == BluetoothAdapter.STATE_ON) {
                    finishRecovery();
                }
            }
        }
    };

    public BluetoothCrashResolver(Context context) {
        // Holds the application context so the receiver registration does not keep a caller's
        // activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts watching the Bluetooth adapter's state.
     */
    public void start() {
        // stop must follow start: unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (LOG_ENABLED) Log.d(LOG_TAG, "started");
    }

    public void stop() {
        context.unregisterReceiver(receiver);
        if (LOG_ENABLED) Log.d(LOG_TAG, "stopped");
    }

    /**
     * Counts the device and starts the recovery once the count passes the crash threshold. The
     * scan that reported the device is stopped before Bluetooth goes off.
     */
    public void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback scanner) {
        synchronized (distinctBluetoothAddresses) {
            distinctBluetoothAddresses.add(device.getAddress());
        }
        // The test is strictly greater: after 1990 distinct addresses nothing happens, and the
        // 1991st new address starts the recovery. The flag stops a second start while one is
        // running.
        if (distinctBluetoothAddresses.size() > BLUEDROID_MAX_BLUETOOTH_MAC_COUNT && !recoveryInProgress) {
            startRecovery(scanner);
        }
    }

    public boolean isRecoveryInProgress() {
        return recoveryInProgress;
    }

    private void startRecovery(BluetoothAdapter.LeScanCallback scanner) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter on the device there is nothing to restart, and the flag stays false.
        if (adapter == null) {
            return;
        }
        if (LOG_ENABLED) Log.w(LOG_TAG, "too many distinct devices seen, restarting bluetooth");
        recoveryInProgress = true;
        // The scan is stopped before the adapter is disabled, so no callbacks arrive while it
        // shuts down.
        adapter.stopLeScan(scanner);
        adapter.disable();
    }

    private void finishRecovery() {
        if (LOG_ENABLED) Log.i(LOG_TAG, "bluetooth recovery finished");
        synchronized (distinctBluetoothAddresses) {
            // Emptying the set restarts the count from zero for the fresh Bluetooth stack.
            distinctBluetoothAddresses.clear();
        }
        recoveryInProgress = false;
    }
}
