/*
 * Describes one module of a playlist view as read from JSON: its name, type, position and size,
 * ordering sequence, playlist and options.
 */
package com.soldavan.playerapi.device;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Module defines a building block of the playlist view.
 */
public class Module {
    @SerializedName("name")
    private String name;

    public String getName(){
        return name;
    }

    @SerializedName("type")
    private String type;

    /**
     * The raw type text is converted on each call; a value that ModuleType.fromString does not
     * know, or a missing one, gives null.
     */
    public ModuleType getType(){
        return ModuleType.fromString(type);
    }

    @SerializedName("left")
    private int left;

    public int getLeft(){
        return left;
    }

    @SerializedName("top")
    private int top;

    public int getTop(){
        return top;
    }

    @SerializedName("width")
    private int width;

    public int getWidth(){
        return width;
    }

    @SerializedName("height")
    private int height;

    public int getHeight(){
        return height;
    }

    @SerializedName("sequence")
    private int sequence;

    public int getSequence(){
        return sequence;
    }

    @SerializedName("playlist")
    private Playlist playlist;

    public Playlist getPlaylist() { return playlist; }

    /**
     * The empty list stays when the JSON has no option field, because Gson only sets fields it
     * reads.
     */
    @SerializedName("option")
    private List<Option> options = new ArrayList<Option>();

    public List<Option> getOptions() {
        return options;
    }

}
