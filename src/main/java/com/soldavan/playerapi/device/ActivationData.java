/*
 * Holds the activation code and registration key that Gson reads from the ActivationCode and
 * RegistrationKey fields of an activation response; it offers getters only.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

/**
 * Activation data corresponds to device activation request response.
 */
public class ActivationData {
    @SerializedName("ActivationCode")
    private String activationCode;

    @SerializedName("RegistrationKey")
    private String registrationKey;

    public String getActivationCode() {
        return activationCode;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

}
