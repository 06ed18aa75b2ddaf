package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

/**
 * Optional device configuration data that corresponds to configuration requirements for a device.
 */
public class DeviceConfig {
    /**
     * Keys are lowercase on the wire; every field is null when its key is absent.
     */
    @SerializedName("poweroncmd")
    private String powerOnCmd;

    @SerializedName("poweroffcmd")
    private String powerOffCmd;

    @SerializedName("serviceurl")
    private String serviceUrl;

    /**
     * Raw text; no time parsing is done here.
     */
    @SerializedName("reboottime")
    private String rebootTime;

    /**
     * Returns suggested server domain if assigned.
     *
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Returns suggested time when device should be rebooted.
     */
    public String getRebootTime() {
        return rebootTime;
    }

    /**
     * Returns command defined for power on.
     */
    public String getPowerOnCmd() {
        return powerOnCmd;
    }

    /**
     * Returns command defined for power off.
     */
    public String getPowerOffCmd() {
        return powerOffCmd;
    }

}
