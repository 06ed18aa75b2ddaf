/*
 * Read-only holder for one media file of a content API reply. It has no setters or constructor, so
 * a JSON converter fills its fields by name.
 */
package com.soldavan.api;

/**
 * Media file behind a playlist source of the content API.
 */
public class Media {
    private String name;
    /**
     * Free text holding "#name:value#" tags and the media's description.
     */
    private String tags;
    /**
     * Full URL of the file.
     */
    private String fileUrl;

    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
