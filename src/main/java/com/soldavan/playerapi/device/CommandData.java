package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Corresponds to device management server defined commands.
 */
public class CommandData {
    @SerializedName("Commands")
    private List<Command> commands;

    /**
     * Returns list of command objects associated with this request result.
     */
    public List<Command> getCommands() {
        // Null, not empty, when the response has no Commands key.
        return commands;
    }
}
