/*
 * Holds one artist's id, name, track count and date added, set once by the constructor; with no
 * setters, each getter returns the constructor's value.
 */
package com.calvetix.musicplayer.model;

public class Artist {
    private long id;
    private String name;
    private int numberOfTracks;
    private long dateAdded;

    public Artist(long id, String name, int numberOfTracks, long dateAdded) {
        this.id = id;
        this.name = name;
        this.numberOfTracks = numberOfTracks;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }
}
