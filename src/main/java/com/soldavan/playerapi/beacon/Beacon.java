/*
 * Plain data model of a beacon exchanged with the Beacon API. Its setters return this, so a beacon
 * can be built in one chain, for example new Beacon().setId(...).setName(...). Gson maps fields by
 * name in both directions. uuid, major and minor have no setters, so their values come from the
 * JSON. Numeric fields that the JSON omits keep their default of 0.
 */
package com.soldavan.playerapi.beacon;

/**
 * Structurally corresponds to a beacon as the Beacon API returns it. Fields use their names as
 * JSON keys, like PingData's registrationKey.
 */
public class Beacon {
    /**
     * Kept as text; nothing here assumes a numeric form.
     */
    private String id;
    private String name;
    /**
     * Free text holding "#name:value#" tags, one a line, such as #title:...# and #content:...#.
     */
    private String tags;
    /**
     * Null when the reply has no location object, so callers check it before reading coordinates.
     */
    private Location location;
    /**
     * Upper-case and colon separated, as BluetoothDevice.getAddress() reports it.
     */
    private String macAddress;
    /**
     * Stored and sent as given; this class does no format check.
     */
    private String registrationKey;
    /**
     * iBeacon identifiers. Major and minor come as text; callers parse them.
     */
    private String uuid;
    private String major;
    private String minor;
    /**
     * Activation range in metres.
     */
    private double distance;
    /**
     * Measured RSSI at one metre.
     */
    private double calibration;
    /**
     * Defaults to 0 when absent; setRating stores any value without a range check.
     */
    private double rating;
    /**
     * Contact details are plain strings with no validation; each is null when the JSON omits it.
     */
    private String phone;
    private String email;
    private String website;
    /**
     * Stored as given; no URL check happens here.
     */
    private String iconUrl;
    /**
     * Seconds between the activation and the notification.
     */
    private int notificationDelay;

    public String getId() {
        return id;
    }

    /**
     * Every setter follows this pattern of assigning and returning this, so calls can be chained.
     */
    public Beacon setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Beacon setName(String name) {
        this.name = name;
        return this;
    }

    public String getTags() {
        return tags;
    }

    public Beacon setTags(String tags) {
        this.tags = tags;
        return this;
    }

    public Location getLocation() {
        return location;
    }

    public Beacon setLocation(Location location) {
        this.location = location;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Beacon setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public Beacon setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returned as raw text. Parsing it to a number, and handling null or non-numeric text, is left
     * to the caller, as is the same for minor.
     */
    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Stored as given, with no unit conversion or range check.
     */
    public Beacon setDistance(double distance) {
        this.distance = distance;
        return this;
    }

    public double getCalibration() {
        return calibration;
    }

    public Beacon setCalibration(double calibration) {
        this.calibration = calibration;
        return this;
    }

    public double getRating() {
        return rating;
    }

    public Beacon setRating(double rating) {
        this.rating = rating;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public Beacon setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Beacon setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getWebsite() {
        return website;
    }

    public Beacon setWebsite(String website) {
        this.website = website;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Beacon setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public int getNotificationDelay() {
        return notificationDelay;
    }

    /**
     * Accepts any int, including negatives; 0 is also what an absent key yields.
     */
    public Beacon setNotificationDelay(int notificationDelay) {
        this.notificationDelay = notificationDelay;
        return this;
    }
}
