package com.soldavan.playerapi.device;

import android.graphics.Bitmap;

/**
 * Ping data encapsulates the information reported by the device to indicate revelant
 * status and the current screen snapshot if available.
 */
public class PingData {
    /**
     * No SerializedName annotations, so any serialization uses the field names as keys. Setters
     * return this so calls can be chained.
     */
    private String registrationKey;

    /**
     * Gets registration key for this device.
     */
    public String getRegistrationKey() {
        return registrationKey;
    }

    /**
     * Sets registration key for this device.
     */
    public PingData setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
        return this;
    }

    private String macAddress;

    /**
     * Gets MAC address of the device for this ping.
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Sets MAC address of the device for this ping.
     */
    public PingData setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    private String version;

    /**
     * Returns the version of the java software performing this ping.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the Java software performing this ping.
     */
    public PingData setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Held by reference, not copied, so recycling the Bitmap elsewhere also invalidates this one.
     * Null means no snapshot.
     */
    private Bitmap snap;

    /**
     * Returns a snapshot of the device screen.
     */
    public Bitmap getSnap() {
        return this.snap;
    }

    /**
     * Sets a snapshot of the device screen.
     */
    public PingData setSnap(Bitmap snap) {
        this.snap = snap;
        return this;
    }

    /**
     * Defaults to 0 when never set.
     */
    private int state;

    /**
     * Returns a state to associate with this ping report.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets a state to associate with this ping report.
     */
    public PingData setState(int state) {
        this.state = state;
        return this;
    }
}
