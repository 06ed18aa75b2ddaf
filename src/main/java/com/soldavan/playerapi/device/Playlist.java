/*
 * Holder of a playlist's source entries. It has no setter, so the list is filled only through
 * deserialization.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Playlist of a schedule or a module. The JSON key "source" fills sources, like Template's
 * "module".
 */
public class Playlist {

	@SerializedName("source")
	private List<Source> sources;

	/**
	 * @return the sources, the stored list itself; null when the JSON has no source key
	 */
	public List<Source> getSources() {
		return sources;
	}
}
