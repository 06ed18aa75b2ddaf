/*
 * Name and value of one command. With no accessors or setters, the private fields are reachable
 * only through reflection, such as Gson's.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

/**
 * One device management server defined command.
 */
public class Command {
    /**
     * Keys are capitalized on the wire like CommandData's; only deserialization fills these.
     */
    @SerializedName("Name")
    private String name;

    @SerializedName("Value")
    private String value;
}
