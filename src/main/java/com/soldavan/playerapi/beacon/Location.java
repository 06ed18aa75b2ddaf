/*
 * Plain data model of a beacon's place, with setters that return this for chaining. Gson fills it
 * by field name. The primitive coordinates cannot be null, so an absent key becomes 0.0. The
 * address parts are independent strings with no format checks, and each may be null.
 */
package com.soldavan.playerapi.beacon;

/**
 * Structurally corresponds to the place of a beacon: its coordinates and postal address.
 */
public class Location {
    /**
     * Degrees; 0 when the key is absent, which GeofenceService reads as "no coordinates".
     */
    private double latitude;
    /**
     * Same default rule as latitude: 0 when the key is absent.
     */
    private double longitude;
    /**
     * First and second address lines, stored separately; either may be null or empty.
     */
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    public double getLatitude() {
        return latitude;
    }

    /**
     * No range check, so any double, even one outside -90 to 90, is stored.
     */
    public Location setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public Location setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public String getAddress1() {
        return address1;
    }

    public Location setAddress1(String address1) {
        this.address1 = address1;
        return this;
    }

    public String getAddress2() {
        return address2;
    }

    public Location setAddress2(String address2) {
        this.address2 = address2;
        return this;
    }

    public String getCity() {
        return city;
    }

    public Location setCity(String city) {
        this.city = city;
        return this;
    }

    public String getState() {
        return state;
    }

    public Location setState(String state) {
        this.state = state;
        return this;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public Location setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public Location setCountry(String country) {
        this.country = country;
        return this;
    }
}
