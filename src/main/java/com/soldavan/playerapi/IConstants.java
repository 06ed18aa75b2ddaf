package com.soldavan.playerapi;

/**
 * Various constants used to define communication protocol.
 */
public interface IConstants {
    /**
     * This is the default endpoint for all services in the API (hostname).
     */
    String HOST_DEFAULT = "soldavan.com";

    /**
     * This is the default endpoint for the Player API endpoint.
     */
    String HOST_API = "svc1.soldavan.com";

    /**
     * Prefix for data retrieval requests.
     */
    String PROTOCOL_HTTPS = "https";

    /**
     * Default endpoint for Player API.
     */
    String URL_API = PROTOCOL_HTTPS + "://" + HOST_API;

    /**
     * MIME type for JSON content.
     */
    String CONTENT_TYPE_JSON = "application/json";

    /**
     * MIME type for generic stream.
     */
    String CONTENT_TYPE_STREAM = "application/octet-stream";

    /**
     * Pattern to use for date time objects in JSON.
     */
    String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Default UTF8 character set.
     */
    String CHARSET_UTF8 = "UTF-8";

    /**
     * ISO Latin alphabet 1 character set.
     */
    String CHARSET_ISO_8859_1 = "ISO-8859-1";
}
