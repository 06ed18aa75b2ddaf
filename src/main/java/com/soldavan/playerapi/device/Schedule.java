/*
 * Holds one schedule entry as Gson fills it from JSON keys such as startdate and endtime, keeping
 * dates and times as raw strings and parsing them with Joda-Time on every getter call. The date
 * getters read MM/dd/yyyy and the time getters read HH:mm, and each returns null when parsing
 * throws. The days value is decoded by DayOfWeekType, and the conditions are ordered by
 * ConditionComparator.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Schedule {

	private String name;
	@SerializedName("startdate")
	private String startDate;
	@SerializedName("enddate")
	private String endDate;
	@SerializedName("starttime")
	private String startTime;
	@SerializedName("endtime")
	private String endTime;
	private String description;
	/**
	 * Kept as the raw JSON number: getDays decodes it through DayOfWeekType and getDaysLong
	 * returns it unchanged.
	 */
	private long days;
	private List<Condition> conditions;
	private Playlist playlist;
	private Template template;
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * The pattern has no date fields, so "07:45" parses to 07:45 on Joda's default epoch day in
	 * the JVM zone, and only the time of day carries meaning.
	 */
	public Date getStartTime() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
		Date date = null;
		try {
			date = fmt.parseDateTime(startTime).toDate();
		} catch (Exception ignored) {}
		return date;
	}

	public Date getEndTime() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
		Date date = null;
		try {
			date = fmt.parseDateTime(endTime).toDate();
		} catch (Exception ignored) {}
		return date;
	}
	
	
	
	/**
	 * The month comes first, so a day-first value with a day above 12 fails the month field and
	 * yields null.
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

	
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the playlist
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * @return the template
	 */
	public Template getTemplate() {
		return template;
	}

	public List<Condition> getConditions() {
		// Sorts the stored list in place on every call and returns that same list, or null when
		// the schedule has no conditions.
		if (conditions != null)
			Collections.sort(conditions,new ConditionComparator());
		return conditions;
	}

	public EnumSet<DayOfWeekType> getDays() {
		return DayOfWeekType.getDaysOfWeek(days);
	}
	
	public long getDaysLong() {
		return days;
	}


}
