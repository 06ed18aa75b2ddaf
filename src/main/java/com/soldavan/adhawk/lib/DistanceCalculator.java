/*
 * Declares how a calibration value and an RSSI reading become a distance.
 */
package com.soldavan.adhawk.lib;

public interface DistanceCalculator {
	public double calculateDistance(double calibration, double rssi);
}
