/*
 * Turns a measured RSSI and its calibration value into a distance estimate, using three fit
 * coefficients that are fixed when the object is built.
 */
package com.soldavan.adhawk.lib;

/**
 * Distance from a curve fitted to measured RSSI / calibration ratios: ratio^10 below a ratio of
 * 1, otherwise c1 * ratio^c2 + c3.
 */
public class CurveFittedDistanceCalculator implements DistanceCalculator {

    private final double coefficient1;
    private final double coefficient2;
    private final double coefficient3;

    public CurveFittedDistanceCalculator(double coefficient1, double coefficient2, double coefficient3) {
        this.coefficient1 = coefficient1;
        this.coefficient2 = coefficient2;
        this.coefficient3 = coefficient3;
    }

    @Override
    public double calculateDistance(double calibration, double rssi) {
        // Example: an rssi of -70 over a calibration of -59 gives about 1.19, which is not below
        // 1, so the fitted formula applies; a calibration of 0 makes the ratio infinite or NaN.
        double ratio = rssi / calibration;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return coefficient1 * Math.pow(ratio, coefficient2) + coefficient3;
    }
}
