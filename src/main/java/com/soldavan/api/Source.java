/*
 * Read-only model of one playlist entry, filled by the JSON converter from the reply. Callers
 * branch on type to interpret value, and use media only when it is not null.
 */
package com.soldavan.api;

/**
 * One entry of a content API playlist. The type ("Image", "Video", "YouTube", "WebPage") tells
 * how value is read: a file key, a YouTube video id or a page URL.
 */
public class Source {
    private String id;
    private String type;
    private String value;
    private Media media;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null when the source has no media file.
     */
    public Media getMedia() {
        return media;
    }
}
