package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.LocalDateTime;

/**
 * Provides structure for affidavits that log actual time of shown content along with content identifier.
 */
public class Affidavit {
    @SerializedName("FileId")
    private int fileId;

    @SerializedName("Timestamp")
    private Date timestamp;

    /**
     * Returns file identifier of the shown file.
     * @return File identifier
     */
    public int getFileId() {
        return fileId;
    }

    /**
     * Sets file identifier of the shown file.
     * @param fileId File id
     */
    public Affidavit setFileId(int fileId) {
        this.fileId = fileId;
        return this;
    }

    /**
     * Returns date and time when the file was displayed.
     * @return Affidavit time stamp
     */
    public Date getTimestamp() {
        // Returns a new Date rebuilt from the stored local fields, so callers cannot change the
        // stored value through it; a null stored timestamp makes Joda throw
        // IllegalArgumentException.
        return LocalDateTime.fromDateFields(timestamp).toDate();
    }

    /**
     * Sets date and time when the file was displayed.
     * @param timestamp Time stamp
     */
    public Affidavit setTimestamp(Date timestamp) {
        // Stores a rebuilt copy, not the caller's Date; null is rejected by Joda with
        // IllegalArgumentException.
        this.timestamp = LocalDateTime.fromDateFields(timestamp).toDate();
        return this;
    }

}
