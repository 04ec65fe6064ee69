/*
 * Holds one album's id, name, artist, art URI, song count and date added, all set once by the
 * constructor. There are no setters, so each getter returns exactly the value that was passed in.
 * The song count is an int, while the id and date are long.
 */
package com.calvetix.musicplayer.model;

public class Album {
    private long id;
    private String name;
    private String artist;
    private String albumArtUri;
    private int numberOfSongs;
    private long dateAdded;

    public Album(long id, String name, String artist, String albumArtUri, int numberOfSongs,
                 long dateAdded) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.albumArtUri = albumArtUri;
        this.numberOfSongs = numberOfSongs;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }
}
