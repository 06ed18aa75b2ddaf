/*
 * Gson fills title from the JSON key "title" and ignores every other key in the reply.
 */
package com.soldavan.adhawk.utils;

import com.google.gson.annotations.SerializedName;

/**
 * The part of YouTube's oEmbed reply (format=json) that the app reads: the video's title.
 */
public class YouTubeInfo {

    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }
}
