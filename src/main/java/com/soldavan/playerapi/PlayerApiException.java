/*
 * Carries an HTTP status code and message from a failed API call. It extends Throwable directly,
 * so it is a checked type.
 */
package com.soldavan.playerapi;

/**
 * Local applicable exception class describing interactions with device management API.
 */
public class PlayerApiException extends Throwable {
    public final String statusMessage;
    public final int statusCode;

    public PlayerApiException(int status, String message) {
        this.statusCode = status;
        this.statusMessage = message;
    }

    public PlayerApiException(String message) {
        // Status 0 is used when there is no HTTP code to report.
        this.statusCode = 0;
        this.statusMessage = message;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
