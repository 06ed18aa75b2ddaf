/*
 * Describes which beacons a region covers and moves that filter between components as a Parcelable
 * and into storage through Gson. The setters return this, so a region can be built in one chained
 * expression. Major and minor are held as ints, where 0 stands for any value.
 */
package com.soldavan.adhawk.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A beacon region filter: a proximity UUID with an optional major and minor. A null UUID, or a
 * major or minor of 0, matches any value. The fields carry @Expose because BeaconClient saves its
 * region list with a Gson that writes only exposed fields.
 */
public class Region implements Parcelable {

    @Expose
    private String uuid;

    @Expose
    private int major = 0;

    @Expose
    private int minor = 0;

    public Region() {
    }

    public String getUuid() {
        return uuid;
    }

    public Region setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public int getMajor() {
        return major;
    }

    /**
     * The API carries major as a string. A null one leaves the region open to any major.
     */
    public Region setMajor(String major) {
        // Integer.parseInt throws NumberFormatException for non-numeric text; "0" gives the same
        // open region as null.
        this.major = major == null ? 0 : Integer.parseInt(major);
        return this;
    }

    public int getMinor() {
        return minor;
    }

    public Region setMinor(String minor) {
        this.minor = minor == null ? 0 : Integer.parseInt(minor);
        return this;
    }

    /**
     * Reads uuid, major and minor in the same order writeToParcel writes them; a null uuid comes
     * back as null.
     */
    protected Region(Parcel in) {
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
