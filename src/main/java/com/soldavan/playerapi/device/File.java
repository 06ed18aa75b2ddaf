/*
 * Maps one schedule file entry from JSON, with Gson filling the private fields by their serialized
 * names. Start and end dates arrive as MM/dd/yyyy text and are parsed on every get call; the other
 * fields are returned as read.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * File defines file data that may be included as part of the schedule.
 */
public class File {
    @SerializedName("id")
    private int id;

    public int getId() {
        return id;
    }

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    @SerializedName("description")
    private String description;

    public String getDescription() {
        return description;
    }

    @SerializedName("enddate")
    private String endDate;

    public Date getEndDate() {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
        Date date = null;
        try {
            // For example, 03/15/2015 yields midnight on 15 March 2015 in the default time zone.
            // Text in another layout, or a missing value, is caught below, and the method then
            // returns null.
            date = fmt.parseDateTime(endDate).toDate();
        } catch (Exception ex) {
            // Ignore, date not parsable
        }
        return date;
    }

    @SerializedName("startdate")
    private String startDate;

    public Date getStartDate() {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
        Date date = null;
        try {
            // Same rules as getEndDate: a new formatter on each call, and null when parsing fails.
            date = fmt.parseDateTime(startDate).toDate();
        } catch (Exception ex) {
            // Ignore, date not parsable
        }
        return date;
    }

    @SerializedName("filename")
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    @SerializedName("mimetype")
    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    @SerializedName("filesize")
    private int fileSize;

    public int getFileSize() {
        return fileSize;
    }

}
