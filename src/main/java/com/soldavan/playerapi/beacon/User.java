/*
 * Data model of a Beacon API user with chaining setters. Only id, name and phone have getters; the
 * other fields have setters only, so they mainly leave the app through serialization. Primitive
 * defaults do not apply here: every field is an object, so an unset field serializes as absent or
 * null.
 */
package com.soldavan.playerapi.beacon;

import java.util.Date;
import java.util.List;

/**
 * Structurally corresponds to a user profile of the Beacon API. The server assigns the id on
 * creation; updates address the user by that id.
 */
public class User {
    private String id;
    private String name;
    /**
     * Free text; this class enforces no set of allowed values.
     */
    private String gender;
    /**
     * Sent in IConstants.DATE_FORMAT by the client's Gson.
     */
    private Date birthDate;
    private List<String> categories;
    private String emailAddress;
    private String phone;
    /**
     * Push registration token of the device.
     */
    private String gcmInstanceId;

    public String getId() {
        return id;
    }

    public User setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public User setName(String name) {
        this.name = name;
        return this;
    }

    public User setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public User setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    /**
     * Stores the caller's list by reference, with no copy, so later changes to that list show up
     * in what is sent.
     */
    public User setCategories(List<String> categories) {
        this.categories = categories;
        return this;
    }

    public User setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public User setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    /**
     * Stored as given; null leaves the token out of the request.
     */
    public User setGcmInstanceId(String gcmInstanceId) {
        this.gcmInstanceId = gcmInstanceId;
        return this;
    }
}
