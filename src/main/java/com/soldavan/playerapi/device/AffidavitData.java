package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates an information necessary to send affidavit data to the device management API.
 */
public class AffidavitData {

    /**
     * Registration key of the device
     */
    public transient String registrationKey;

    /**
     * List of affidavits to send to the server.
     */
    @SerializedName("Affidavits")
    public List<Affidavit> affidavits = new ArrayList<Affidavit>();
}
