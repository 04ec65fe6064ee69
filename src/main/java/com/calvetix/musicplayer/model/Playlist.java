/*
 * Holds one playlist's id, name, count and date added. Only the name can change after
 * construction, through setName, so a renamed playlist keeps its id.
 */
package com.calvetix.musicplayer.model;

public class Playlist {
    private long id;
    private String name;
    private int count;
    private long dateAdded;

    public Playlist(long id, String name, int count, long dateAdded) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }
}
