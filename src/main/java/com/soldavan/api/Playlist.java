/*
 * Read-only model of a content API playlist, filled by the JSON converter by field name.
 * getSources returns the stored list itself, which is null when the reply has no sources key.
 */
package com.soldavan.api;

import java.util.List;

/**
 * A content API playlist. The group name ties it to a conference or event.
 */
public class Playlist {
    private String id;
    private String name;
    private String groupName;
    private List<Source> sources;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<Source> getSources() {
        return sources;
    }
}
