/*
 * Extends the player API beacon with app-side state and makes it Parcelable so it can be passed
 * between Android components. The app-side state is an internal database id, an active flag with
 * its timing, the active media list, a nullable dislike flag, the last distance and whether the
 * beacon came from the database. One constructor copies the API fields from a server beacon and
 * marks it as not from the database. The Parcel constructor reads fields back in exactly the order
 * writeToParcel writes them, so the two must change together. Helpers turn the location into a
 * single address line and the UUID, major and minor into a Region.
 */
package com.soldavan.adhawk.lib;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.soldavan.playerapi.beacon.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * This class was created to extend Beacon which is located in the Beacon Player REST api lib
 * so that it is possible to use Beacon advertisements from BLE. It also has several extra params
 * for internal database and so on
 */

public class Beacon extends com.soldavan.playerapi.beacon.Beacon implements Parcelable {

    /**
     * Internal database id, kept apart from the string id inherited from the API beacon; it is
     * reached through getInternalId and setInternalId, while getId and setId stay the API's own.
     */
    private int id;
    private String mapText = "";
    private boolean active = false;
    private long activeTime = 0;
    private long activeTimeStart = 0;
    private List<Media> activeMedias = new ArrayList<>();
    /**
     * true for beacons built empty and false for those built by the copy constructor; the parcel
     * carries the value across.
     */
    private boolean fromDB = true;
    /**
     * Three states, with null for unknown; it is parcelled as 2 for null, 1 for true and 0 for
     * false.
     */
    private Boolean disliked;
    private double lastDistance = 0;

    public Beacon() {
    }

    /**
     * Copies the API beacon's fields one by one; apart from fromDB, the app-side fields keep their
     * defaults.
     */
    public Beacon(com.soldavan.playerapi.beacon.Beacon beacon) {
        this.setId(beacon.getId());
        this.setName(beacon.getName());
        this.setTags(beacon.getTags());
        this.setLocation(beacon.getLocation());
        this.setMacAddress(beacon.getMacAddress());
        this.setRegistrationKey(beacon.getRegistrationKey());
        this.setDistance(beacon.getDistance());
        this.setCalibration(beacon.getCalibration());
        this.setRating(beacon.getRating());
        this.setPhone(beacon.getPhone());
        this.setEmail(beacon.getEmail());
        this.setWebsite(beacon.getWebsite());
        this.setIconUrl(beacon.getIconUrl());
        this.setNotificationDelay(beacon.getNotificationDelay());
        fromDB = false;
    }

    public int getInternalId() {
        return this.id;
    }

    public void setInternalId(int id) {
        this.id = id;
    }

    public boolean isFromDB() {
        return fromDB;
    }

    public List<Media> getActiveMedias() {
        return activeMedias;
    }

    public void setActiveMedias(List<Media> activeMedias) {
        this.activeMedias = activeMedias;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getReadableAddress() {
        Location loc = getLocation();
        String s;
        if (loc == null) {
            s = "";
        } else {
            StringBuilder sb = new StringBuilder();
            if (loc.getAddress1() != null) {
                sb.append(loc.getAddress1());
                sb.append(" ");
            }
            if (loc.getCity() != null) {
                sb.append(loc.getCity());
                sb.append(" ");
            }
            if (loc.getState() != null) {
                sb.append(loc.getState());
                sb.append(" ");
            }
            if (loc.getPostalCode() != null) {
                sb.append(loc.getPostalCode());
                sb.append(" ");
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Builds a new Region from the inherited UUID, major and minor on each call.
     */
    public Region getRegion() {
        return new Region().setUuid(this.getUuid())
                .setMajor(this.getMajor())
                .setMinor(this.getMinor());
    }

    public Boolean getDisliked() {
        return disliked;
    }

    public void setDisliked(Boolean disliked) {
        this.disliked = disliked;
    }

    public long getActiveTimeStart() {
        return activeTimeStart;
    }

    public void setActiveTimeStart(long activeTimeStart) {
        this.activeTimeStart = activeTimeStart;
    }

    public double getLastDistance() {
        return lastDistance;
    }

    public void setLastDistance(double lastDistance) {
        this.lastDistance = lastDistance;
    }

    /**
     * Reads in the same order that writeToParcel writes. A field added to one side must be added
     * to the other at the same place, or every later field is read from the wrong bytes.
     */
    protected Beacon(Parcel in) {
        this.setInternalId(in.readInt());
        this.setId(in.readString());
        this.setName(in.readString());
        // A flag byte of 1 means a location follows. 0 means it was null and stays null.
        if (in.readByte() == 0x01) {
            this.setLocation(new Location());
            // Coordinates travel as strings and are parsed back.
            getLocation().setLongitude(Double.parseDouble(in.readString()));
            getLocation().setLatitude(Double.parseDouble(in.readString()));
            getLocation().setAddress1(in.readString());
            getLocation().setAddress2(in.readString());
            getLocation().setCity(in.readString());
            getLocation().setState(in.readString());
            getLocation().setPostalCode(in.readString());
            getLocation().setCountry(in.readString());
        }
        this.setTags(in.readString());
        this.setRating(in.readDouble());
        this.setMacAddress(in.readString());
        this.setDistance(in.readDouble());
        this.setCalibration(in.readDouble());
        this.setRegistrationKey(in.readString());
        this.setPhone(in.readString());
        mapText = in.readString();
        this.setWebsite(in.readString());
        this.setEmail(in.readString());
        // Booleans travel as one byte, where any nonzero value means true.
        active = in.readByte() != 0;
        activeTime = in.readLong();
        activeTimeStart = in.readLong();
        // A flag of 1 means a media list follows; 0 restores a null list rather than an empty one.
        if (in.readByte() == 0x01) {
            activeMedias = new ArrayList<>();
            try {
                in.readList(activeMedias, Media.class.getClassLoader());
            } catch (Exception e) {
                // The fields after the list cannot be found once it fails partway, so the whole
                // beacon fails.
                throw new BadParcelableException(e);
            }

        } else {
            activeMedias = null;
        }
        byte tmpDisliked = in.readByte();
        // 2 restores null, any other nonzero value restores true and 0 restores false, matching
        // writeToParcel.
        disliked = tmpDisliked == 2 ? null : tmpDisliked != 0;

        this.setIconUrl(in.readString());
        lastDistance = in.readDouble();
        this.setNotificationDelay(in.readInt());
        fromDB = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The internal id goes first, matching the first read in the Parcel constructor.
        dest.writeInt(this.getInternalId());
        dest.writeString(this.getId());
        dest.writeString(this.getName());

        // Writes the presence flag that the parcel constructor checks before reading the location.
        if (this.getLocation() == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // Double.toString keeps enough digits for Double.parseDouble to recover the same value
            // on the other side.
            dest.writeString(Double.toString(this.getLocation().getLongitude()));
            dest.writeString(Double.toString(this.getLocation().getLatitude()));
            dest.writeString(this.getLocation().getAddress1());
            dest.writeString(this.getLocation().getAddress2());
            dest.writeString(this.getLocation().getCity());
            dest.writeString(this.getLocation().getState());
            dest.writeString(this.getLocation().getPostalCode());
            dest.writeString(this.getLocation().getCountry());
        }
        dest.writeString(this.getTags());
        dest.writeDouble(this.getRating());
        dest.writeString(this.getMacAddress());
        dest.writeDouble(this.getDistance());
        dest.writeDouble(this.getCalibration());
        dest.writeString(this.getRegistrationKey());
        dest.writeString(this.getPhone());
        dest.writeString(mapText);
        dest.writeString(this.getWebsite());
        dest.writeString(this.getEmail());
        dest.writeByte((byte) (active ? 0x01 : 0x00));
        dest.writeLong(activeTime);
        dest.writeLong(activeTimeStart);
        if (activeMedias == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList writes each element with Parcel's generic value writer, so every Media
            // must be a type that Parcel can write.
            dest.writeList(activeMedias);
        }

        // Null is written as 2 so the reader can tell it apart from false.
        if (disliked == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (disliked ? 1 : 0));
        }
        dest.writeString(this.getIconUrl());
        dest.writeDouble(this.getLastDistance());
        dest.writeInt(this.getNotificationDelay());
        dest.writeByte((byte) (fromDB ? 1 : 0));
    }

    /**
     * The platform looks up this creator by the name CREATOR when it rebuilds a Beacon from a
     * Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
