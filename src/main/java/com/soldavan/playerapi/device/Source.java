/*
 * Holds one content source as Gson fills it, mapping the flashvars, startdate, enddate and fileid
 * keys onto camel-case fields. The getters return the stored values, except the two date getters,
 * which parse MM/dd/yyyy on each call and return null when parsing throws.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Source {

	private int id;
	private String name;
	private String type;
	private String value;
	@SerializedName("flashvars")
	private String flashVars;
	@SerializedName("startdate")
	private String startDate;
	@SerializedName("enddate")
	private String endDate;
	@SerializedName("fileid")
	private int fileId;
	private int interval;
	private File file;
	
	public int getId() {
		return id;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public String getValue() {
		return value;
	}
	
	public int getFileId() {
		return fileId;
	}
	
	/**
	 * The result is midnight in the JVM's default time zone, so the same string can give different
	 * instants on hosts in different zones, and each call returns a new Date.
	 */
	public Date getStartDate() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
		Date date = null;
		try {
			date = fmt.parseDateTime(startDate).toDate();
		} catch (Exception ignored) {}
		return date;
	}

	public Date getEndDate() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
		Date date = null;
		try {
			date = fmt.parseDateTime(endDate).toDate();
		} catch (Exception ignored) {}
		return date;
	}

	public int getInterval() {
		return interval;
	}
	
	public String getFlashVars() {
		return flashVars;
	}
		
}
