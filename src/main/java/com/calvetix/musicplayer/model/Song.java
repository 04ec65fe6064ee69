package com.calvetix.musicplayer.model;

/**
 * A song row of the media store. sortBy (0 title, 1 date added) and sortOrder (0 ascending, 1
 * descending) are set from the preferences before a list is sorted.
 */
public class Song implements Comparable<Song> {
    /**
     * Global to every Song, so each sort uses whatever values were set last.
     */
    public static int sortBy = 0;
    public static int sortOrder = 0;

    private long id;
    private String title;
    private String album;
    private String artist;
    private String path;
    private long albumId;
    private long artistId;
    private long dateAdded;

    public Song(long id, String title, String album, String artist, String path, long albumId,
                long artistId, long dateAdded) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.artistId = artistId;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    @Override
    public int compareTo(Song other) {
        // Ordering ignores id: two different songs with equal titles compare as 0.
        int result = sortBy == 0 ? title.compareToIgnoreCase(other.title)
                : Long.compare(dateAdded, other.dateAdded);
        // Descending just negates the result, e.g. titles "a" and "b" give -1 ascending and 1
        // descending.
        return sortOrder == 0 ? result : -result;
    }

    /** Songs are the same song when their media store ids are, whichever list loaded them. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        // Built from id alone, matching equals.
        return Long.valueOf(id).hashCode();
    }
}
