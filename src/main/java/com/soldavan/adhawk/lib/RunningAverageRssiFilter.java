/*
 * Keeps a time-stamped list of RSSI readings. addMeasurement appends to it, and both read methods
 * first prune readings older than the expiry window, so every answer reflects only the last 20
 * seconds at the moment it is read.
 */
package com.soldavan.adhawk.lib;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Averages the RSSI measurements of the last SAMPLE_EXPIRATION_MILLISECONDS. Older measurements
 * are dropped whenever the filter is read.
 */
public class RunningAverageRssiFilter implements RssiFilter {

    /**
     * Measurements older than this (in milliseconds) no longer count.
     */
    public static final long SAMPLE_EXPIRATION_MILLISECONDS = 20000;

    private final List<Measurement> measurements = new ArrayList<Measurement>();

    @Override
    public boolean noMeasurementsAvailable() {
        refreshMeasurements();
        return measurements.isEmpty();
    }

    @Override
    public void addMeasurement(Integer rssi) {
        // elapsedRealtime counts from boot and keeps running in deep sleep, so changes to the wall
        // clock neither age nor revive samples; a null rssi throws NullPointerException when it is
        // unboxed here.
        measurements.add(new Measurement(rssi, SystemClock.elapsedRealtime()));
    }

    @Override
    public double calculateRssi() {
        refreshMeasurements();
        double sum = 0;
        for (Measurement measurement : measurements) {
            sum += measurement.rssi;
        }
        // A plain arithmetic mean: -60, -70 and -80 give -70.0. If every reading has expired this
        // becomes 0.0/0, which is NaN; noMeasurementsAvailable lets a caller detect that case
        // first.
        return sum / measurements.size();
    }

    private void refreshMeasurements() {
        long oldest = SystemClock.elapsedRealtime() - SAMPLE_EXPIRATION_MILLISECONDS;
        Iterator<Measurement> iterator = measurements.iterator();
        while (iterator.hasNext()) {
            // Only readings strictly older than the cutoff are removed, so a reading exactly 20000
            // ms old is still kept.
            if (iterator.next().timestamp < oldest) {
                iterator.remove();
            }
        }
    }

    private static class Measurement {
        final int rssi;
        final long timestamp;

        Measurement(int rssi, long timestamp) {
            this.rssi = rssi;
            this.timestamp = timestamp;
        }
    }
}
