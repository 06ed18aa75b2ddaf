package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SoldaVan {

	private String version;
	private String key;
	private String timezone;
	@SerializedName("utcoffset")
	private double utcOffset;
	@SerializedName("lastupdate")
	private String lastUpdate;
	@SerializedName("schedule")
	private List<Schedule> schedules;
	@SerializedName("deviceconfig")
	private DeviceConfig deviceConfig;
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}
	/**
	 * @return the utcOffset
	 */
	public double getUtcOffset() {
		return utcOffset;
	}
	/**
	 * @return the lastUpdate
	 */
	public String getLastUpdate() {
		return lastUpdate;
	}
	/**
	 * @return the schedules
	 */
	public List<Schedule> getSchedules() {
		// Returns the stored list itself, not a copy. It is null when the JSON had no schedule
		// key.
		return schedules;
	}
	/**
	 * @return the deviceConfig
	 */
	public DeviceConfig getDeviceConfig() {
		return deviceConfig;
	}
		
}
