/*
 * Stand-in for the Splunk MINT SDK's callback (com.splunk.mint), written for this project from its caller
 * MainActivity. The Mint stand-in never calls it.
 */
package com.splunk.mint;

public interface MintCallback {
    void netSenderResponse(NetSenderResponse netSenderResponse);

    void dataSaverResponse(DataSaverResponse dataSaverResponse);

    void lastBreath(Exception e);
}
