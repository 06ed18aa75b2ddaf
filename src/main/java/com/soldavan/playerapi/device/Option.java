/*
 * Name-value setting filled by Gson; the annotations keep the JSON keys lowercase.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

/**
 * A named setting of a module.
 */
public class Option {
    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;
}
