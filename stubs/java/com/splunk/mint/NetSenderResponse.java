/*
 * Stand-in for the Splunk MINT SDK's NetSenderResponse (com.splunk.mint), written for this project; its
 * caller MainActivity reads none of its members.
 */
package com.splunk.mint;

public class NetSenderResponse {
}
