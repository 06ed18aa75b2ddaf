/*
 * Contract for smoothing raw RSSI readings: feed measurements in, then ask for one combined value.
 */
package com.soldavan.adhawk.lib;

public interface RssiFilter {
    boolean noMeasurementsAvailable();
    void addMeasurement(Integer rssi);
    double calculateRssi();
}
