/*
 * Carries one media item's values between the database and the screens. Plain getters and setters
 * fill it, and writeToParcel with the Parcel constructor flatten and rebuild it so it can travel
 * inside an Intent or Bundle. A Parcel holds no field names, so both methods must list the fifteen
 * fields in the same order and with the same types; a new field has to be added to both at the
 * same place.
 */
package com.soldavan.adhawk.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media item of a beacon (image, video, YouTube clip or web page) as it is stored in the
 * coupons table. The id is the local coupon_id, revelId the id of the source it was built from.
 * Type 0 is an image, 1 a video, 2 a YouTube clip and 3 a web page.
 */
public class Media implements Parcelable {

    private int id;
    private String revelId;
    private String title;
    private String image;
    private String thumbUrl;
    /**
     * Holds one of the codes 0 to 3 listed above; nothing here checks the range, so any int is
     * stored and parcelled as it is.
     */
    private int type;
    private String expirationDate;
    private boolean starred;
    private String registrationKey;
    private String body;
    private String beaconRevelId;
    private int order;
    private boolean coupon;
    private boolean redeemed;
    private boolean request;

    /**
     * Fields start at Java defaults (0, null, false) until the setters fill them.
     */
    public Media() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRevelId() {
        return revelId;
    }

    public void setRevelId(String revelId) {
        this.revelId = revelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBeaconRevelId() {
        return beaconRevelId;
    }

    public void setBeaconRevelId(String beaconRevelId) {
        this.beaconRevelId = beaconRevelId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isCoupon() {
        return coupon;
    }

    public void setIsCoupon(boolean coupon) {
        this.coupon = coupon;
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public boolean isRequest() {
        return request;
    }

    public void setIsRequest(boolean request) {
        this.request = request;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Media(Parcel in) {
        id = in.readInt();
        revelId = in.readString();
        title = in.readString();
        image = in.readString();
        thumbUrl = in.readString();
        type = in.readInt();
        expirationDate = in.readString();
        // Each boolean travels as one byte: any nonzero byte reads as true, which matches the 1 or
        // 0 that writeToParcel writes.
        starred = in.readByte() != 0;
        registrationKey = in.readString();
        body = in.readString();
        beaconRevelId = in.readString();
        order = in.readInt();
        coupon = in.readByte() != 0;
        redeemed = in.readByte() != 0;
        request = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // writeString accepts null, and readString returns it as null, so missing text fields
        // survive the round trip unchanged.
        dest.writeString(revelId);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(thumbUrl);
        dest.writeInt(type);
        dest.writeString(expirationDate);
        dest.writeByte((byte) (starred ? 1 : 0));
        dest.writeString(registrationKey);
        dest.writeString(body);
        dest.writeString(beaconRevelId);
        dest.writeInt(order);
        dest.writeByte((byte) (coupon ? 1 : 0));
        dest.writeByte((byte) (redeemed ? 1 : 0));
        dest.writeByte((byte) (request ? 1 : 0));
    }

    /**
     * Android finds this static field by name to rebuild Media objects from a Parcel; newArray
     * supplies typed arrays for that process.
     */
    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
