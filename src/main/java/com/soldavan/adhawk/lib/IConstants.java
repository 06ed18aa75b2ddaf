package com.soldavan.adhawk.lib;

/**
 * Application constants
 * 
 */
public interface IConstants {
	/* BLE scan period and interval */
	int DEFAULT_SCAN_PERIOD = 5100;
	int DEFAULT_SCAN_INTERVAL = 11000;
	
	int DEFAULT_EXPIRATION_PERIOD = 120000;

	/** Default geofence radius (500 feet) */
	float DEFAULT_GEOFENCE_RADIUS = 152;

	/** Default beacon location query radius 10 miles */
	float DEFAULT_LOCATION_RADIUS = 10 * 1609.34f;

	/**
	 * Extra keys carry the package prefix so they cannot clash with other apps' extras.
	 */
	String EXTRA_BEACON = "com.soldavan.adhawk.lib.extra.BEACON";
	String EXTRA_BEACON_BUNDLE = "com.soldavan.adhawk.lib.extra.BEACON_BUNDLE";
	String EXTRA_SERVICE_ACTIVE_CHANGE_TYPE = "com.soldavan.adhawk.lib.extra.SERVICE_ACTIVE_CHANGE_TYPE";

	/**
	 * Broadcast senders and receivers must use these exact action strings.
	 */
	String ACTION_BEACON_FOUND = "com.soldavan.adhawk.lib.action.BEACON_FOUND";
	String ACTION_BEACON_EXPIRED = "com.soldavan.adhawk.lib.action.BEACON_EXPIRED";
	String ACTION_SERVICE_ACTIVE_CHANGE = "com.soldavan.adhawk.lib.action.SERVICE_ACTIVE_CHANGE";
}
