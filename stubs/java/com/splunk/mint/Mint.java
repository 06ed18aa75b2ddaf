/*
 * Stand-in for the Splunk MINT crash-reporting SDK (com.splunk.mint), written for this project from its
 * caller MainActivity. Crash reporting is not rebuilt: nothing is sent.
 */
package com.splunk.mint;

import android.content.Context;

public final class Mint {

    private Mint() {
    }

    public static void disableNetworkMonitoring() {
    }

    public static void setMintCallback(MintCallback mintCallback) {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
