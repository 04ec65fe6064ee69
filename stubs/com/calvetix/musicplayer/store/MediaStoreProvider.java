// Stand-in for the device's media store (authority "media"), which Robolectric does not have: songs,
// albums, artists, playlists and album art over an in-memory SQLite database. The launcher and the
// tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.calvetix.musicplayer.store;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
            ARTIST_ID = 6, PLAYLISTS = 7, PLAYLIST_ID = 8, MEMBERS = 9, MEMBER_ID = 10,
            ALBUM_ART = 11, ALBUM_ART_ID = 12;
    /**
     * Only these audio uris are known here, unlike Android's media provider, which also serves
     * images, video and genres.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first segment is the volume ("external").
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", MEMBER_ID);
        MATCHER.addURI("media", "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
    }

    private static final String SONG_COLUMNS = "title, album, artist, _data, album_id, artist_id, "
            + "date_added, duration";

    /**
     * Albums and artists here have only the columns of the views below, unlike Android's, which
     * also give columns such as first_year and number_of_albums.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, artist TEXT, "
                    + "_data TEXT, album_id INTEGER, artist_id INTEGER, "
                    + "date_added INTEGER DEFAULT (strftime('%s', 'now')), duration INTEGER, "
                    + "is_ringtone INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, "
                    + "is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, "
                    + "mime_type TEXT, _size INTEGER)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, "
                    + "date_added INTEGER DEFAULT (strftime('%s', 'now')), date_modified INTEGER)",
            "CREATE TABLE members (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER, "
                    + "play_order INTEGER)",
            // What is read: albums and artists are counted from the songs, members carry their song.
            "CREATE VIEW albums AS SELECT s.album_id AS _id, s.album AS album, s.artist AS artist, "
                    + "t._data AS album_art, count(*) AS numsongs "
                    + "FROM audio s LEFT JOIN album_art t ON t.album_id = s.album_id "
                    + "GROUP BY s.album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, count(*) AS number_of_tracks "
                    + "FROM audio GROUP BY artist_id",
            "CREATE VIEW member_songs AS SELECT m._id AS _id, m.audio_id AS audio_id, "
                    + "m.playlist_id AS playlist_id, m.play_order AS play_order, " + SONG_COLUMNS
                    + " FROM members m JOIN audio ON audio._id = m.audio_id"
    };

    private SQLiteOpenHelper helper;

    /** The table or view a uri names, with the selection narrowed to the ids in the uri. */
    private static class Target {
        String table;
        String where;
        String[] args;

        Target(String where, String[] args) {
            this.where = where;
            this.args = args == null ? new String[0] : args;
        }

        void and(String column, String value) {
            where = (where == null ? "" : "(" + where + ") AND ") + column + " = ?";
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = value;
        }

        /** " WHERE ..." or "", to put after a table name in a sub-query. */
        String whereClause() {
            return where == null ? "" : " WHERE " + where;
        }
    }

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database: each provider instance starts empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private Target target(Uri uri, String selection, String[] selectionArgs, boolean write) {
        List<String> path = uri.getPathSegments();
        Target t = new Target(selection, selectionArgs);
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                t.and("_id", path.get(3));
                // fall through
            case AUDIO:
                t.table = "audio";
                break;
            case ALBUM_ID:
                t.and("_id", path.get(3));
                // fall through
            case ALBUMS:
                t.table = "albums";
                break;
            case ARTIST_ID:
                t.and("_id", path.get(3));
                // fall through
            case ARTISTS:
                t.table = "artists";
                break;
            case PLAYLIST_ID:
                t.and("_id", path.get(3));
                // fall through
            case PLAYLISTS:
                t.table = "playlists";
                break;
            case MEMBER_ID:
                t.and("_id", path.get(5));
                // fall through
            case MEMBERS:
                t.and("playlist_id", path.get(3));
                t.table = write ? "members" : "member_songs";
                break;
            case ALBUM_ART_ID:
                t.and("album_id", path.get(3));
                // fall through
            case ALBUM_ART:
                t.table = "album_art";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return t;
    }

    /** The sort order goes straight into SQL, so "date_added DESC LIMIT 10" works. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri, selection, selectionArgs, false);
        return helper.getReadableDatabase().query(t.table, projection, t.where, t.args, null, null,
                sortOrder);
    }

    /**
     * Inserting into .../playlists/ID/members sets playlist_id from the uri; album art is inserted
     * at .../audio/albumart with album_id and _data (an image file path). A row with the same key
     * is replaced. Returns the uri with the new row's id, or null if the insert failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String table;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                table = "audio";
                break;
            case PLAYLISTS:
                table = "playlists";
                break;
            case MEMBERS:
                table = "members";
                row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case ALBUM_ART:
                table = "album_art";
                break;
            default:
                throw new IllegalArgumentException("Cannot insert at " + uri);
        }
        long id = helper.getWritableDatabase().insertWithOnConflict(table, null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs, true);
        return helper.getWritableDatabase().update(t.table, values, t.where, t.args);
    }

    /** Deleting playlists or songs also deletes the playlist members that point at them. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs, true);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (t.table.equals("playlists")) {
            db.delete("members", "playlist_id IN (SELECT _id FROM playlists" + t.whereClause() + ")",
                    t.args);
        } else if (t.table.equals("audio")) {
            db.delete("members", "audio_id IN (SELECT _id FROM audio" + t.whereClause() + ")",
                    t.args);
        }
        return db.delete(t.table, t.where, t.args);
    }

    /** Opens the image file stored for the album at .../audio/albumart/ID, read-only. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART_ID) throw new FileNotFoundException("No file at " + uri);
        Cursor cursor = helper.getReadableDatabase().query("album_art", new String[]{"_data"},
                "album_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        String path = null;
        try {
            if (cursor.moveToFirst()) path = cursor.getString(0);
        } finally {
            cursor.close();
        }
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri in this stub, unlike Android's media provider, which gives MIME types
        // such as MediaStore.Audio.Media.CONTENT_TYPE.
        return null;
    }
}
