package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

/**
 * Alert corresponds to device management server defined command execution.
 */
public class Alert {
    /**
     * No setters; these fields are filled only by deserialization.
     */
    @SerializedName("Message")
    private String message;

    @SerializedName("Detail")
    private String detail;

    /**
     * Kept as raw text; no date parsing is done here.
     */
    @SerializedName("Expires")
    private String expires;

    /**
     * False when IsAudible is absent.
     */
    @SerializedName("IsAudible")
    private boolean audible;

    /**
     * Returns command message identifier.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns command message details.
     */
    public String getDetail() {
        return detail;
    }

    /**
     * Returns the expiration date for the alert message.
     * TODO: convert the string expiration to a proper date.
     */
    public String getExpires() {
        return expires;
    }

    /**
     * Determines if an alert should be audible.
     */
    public boolean isAudible() {
        return audible;
    }
}
