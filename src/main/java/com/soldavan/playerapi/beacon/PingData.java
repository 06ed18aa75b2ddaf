package com.soldavan.playerapi.beacon;

import com.google.gson.annotations.SerializedName;

/**
 * Structurally corresponds to beacon data necessary to generate ping statistics.
 */
public class PingData {
    /**
     * postBeaconPing also takes the key and state as path values; these copies are serialized into
     * the body as well.
     */
    private String registrationKey;
    private int state;
    /**
     * Only this field is renamed on the wire, to user_id; the others use their field names.
     */
    @SerializedName("user_id")
    private String userId;
    /**
     * Defaults to 0 when never set, and the body still sends it.
     */
    private long dwell;
    private User user;

    /**
     * Returns the registration key of the device.
     */
    public String getRegistrationKey() {
        return registrationKey;
    }

    /**
     * Sets registration key for this ping.
     */
    public PingData setRegistrationKey(String registrationKey) {
        // Setters return this so calls can be chained.
        this.registrationKey = registrationKey;
        return this;
    }

    /**
     * Returns event state.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets event state.
     * TODO: provide possible values.
     */
    public PingData setState(int state) {
        this.state = state;
        return this;
    }

    /**
     * Returns user id associated with this ping.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets user id associated with this ping.
     */
    public PingData setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Returns time spent on the beacon.
     */
    public long getDwell() {
        return dwell;
    }

    /**
     * Sets time spent on the beacon.
     */
    public PingData setDwell(long dwell) {
        this.dwell = dwell;
        return this;
    }

    /**
     * Returns information about user associated with this ping.
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets information about user associated with this ping.
     */
    public PingData setUser(User user) {
        this.user = user;
        return this;
    }
}
