package com.branerix.hrbremix;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
