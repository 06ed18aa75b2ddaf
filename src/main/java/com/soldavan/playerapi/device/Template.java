package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Layout filled by Gson. The JSON key "module" fills modules, and absent numeric fields read 0.
 */
public class Template {

	private String description;
	private String name;
	private int width;
	private int height;
	private int orientation;
	@SerializedName("displaymode")
	private int displayMode;
	private String script;
	@SerializedName("backcolor")
	private String backColor;
	@SerializedName("module")
	private List<Module> modules;
	
	/**
	 * @return the modules
	 */
	public List<Module> getModules() {
		// Returns the stored list itself. It is null when the JSON has no module key.
		return modules;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @return the orientation
	 */
	public int getOrientation() {
		return orientation;
	}
	/**
	 * @return the displayMode
	 */
	public int getDisplayMode() {
		return displayMode;
	}
	/**
	 * @return the script
	 */
	public String getScript() {
		return script;
	}
	/**
	 * @return the backColor
	 */
	public String getBackColor() {
		return backColor;
	}
	
	public String getDescription() {
		return description;
	}
}
