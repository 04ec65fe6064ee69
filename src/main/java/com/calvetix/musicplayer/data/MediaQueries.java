/*
 * Reads songs, playlists, albums, artists and album art from the Android MediaStore through a
 * ContentResolver and turns each cursor row into a model object. Missing titles and artists get
 * "Unknown" defaults, and rows with no file path are dropped. The history and favorites lists live
 * in preferences as comma-joined song ids, which become SQL IN clauses. restoreLastState and the
 * queue helpers write to the static PlaybackState queue, playOrder and current song fields, and
 * the queue helpers cast their Activity to MainActivity to refresh the player. Playlist edits go
 * through the Playlists and Members content URIs.
 */
package com.calvetix.musicplayer.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.model.Album;
import com.calvetix.musicplayer.model.Artist;
import com.calvetix.musicplayer.model.Playlist;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackController;
import com.nu.musicfm.ofline.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaQueries {

    /**
     * Looks up one song by MediaStore id and returns null for a null context, an id of 0, no
     * matching row, or a row without a file path.
     */
    public static Song getSong(Context context, long songId) {
        if (context == null || songId == 0) return null;

        String[] cols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED
        };

        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The id is a long concatenated into the selection, so it needs no quoting or selection
        // arguments.
        String where = MediaStore.Audio.Media._ID + "=" + songId;
        Cursor cursor = resolver.query(uri, cols, where, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

            // A row with an empty DATA path is treated as missing, the same rule querySongs and
            // getPlaylistSongs apply, so all three agree on which songs exist.
            if (!TextUtils.isEmpty(data)) {
                if (TextUtils.isEmpty(title)) title = "Song Unknown";
                if (TextUtils.isEmpty(artist)) artist = "Unknown";
                // The cursor is closed on this early return as well as on the fall-through path
                // below, so it is released either way.
                cursor.close();
                return new Song(id, title, album, artist, data, albumId, artistId, dateAdded);
            }
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Rebuilds the play queue from the list id, list type, song id and song position saved in
     * preferences. It returns false when nothing was saved or the list is now empty, and true once
     * the queue holds the list.
     */
    public static boolean restoreLastState(Context context) {
        if (context == null) return false;

        List<Song> list = null;
        SharedPreferences pref = AppUtils.getPreferences(context);
        long listId = pref.getLong("song_list_id", 0);
        int type = pref.getInt("song_type", 0);

        if (listId == 0 || type == 0) return false;
        else {
            // listId and listType are written before the list is loaded, so they stay set even if
            // the load below comes back empty and the method returns false.
            PlaybackState.listId = listId;
            PlaybackState.listType = type;
        }

        long songId = pref.getLong("song_id", 0);
        int songPos = pref.getInt("song_pos", -1);

        // The default branch covers LIST_TYPE_ALL and any unknown nonzero type, and loads every
        // song in the user's sort order. Its position first in the switch does not change which
        // case matches.
        switch (type) {
            default:
                list = getSongsWhere(context, null);
                break;
            case AppConstants.LIST_TYPE_ALBUM:
                String where = MediaStore.Audio.Media.ALBUM_ID + " = " + listId;
                list = getSongsWhere(context, where);
                break;
            case AppConstants.LIST_TYPE_ARTIST:
                where = MediaStore.Audio.Media.ARTIST_ID + " = " + listId;
                list = getSongsWhere(context, where);
                break;
            case AppConstants.LIST_TYPE_PLAYLIST:
                list = getPlaylistSongs(context, listId);
                break;
            case AppConstants.LIST_TYPE_HISTORY:
                list = getHistorySongs(context);
                break;
            case AppConstants.LIST_TYPE_FAVORITES:
                list = getFavoriteSongs(context);
                break;
            case AppConstants.LIST_TYPE_TOP:
                // The top list is rebuilt as the ten most recently added songs, because querySongs
                // orders by DATE_ADDED descending and applies the limit.
                list = querySongs(context, AppConstants.TOP_SONGS_LIMIT, null);
                break;
        }

        // getHistorySongs and getFavoriteSongs return null when their preference string is empty,
        // so both null and an empty list count as nothing to restore.
        if (list == null || list.isEmpty())
            return false;

        PlaybackState.restored = true;
        // Songs are appended to whatever PlaybackState.queue already holds. The indexes found
        // below are positions in the loaded list.
        PlaybackState.queue.addAll(list);
        // A linear search for the saved song id. When it is not found, i stops at list.size().
        int i;
        for (i = 0; i < list.size(); i++)
            if (songId == list.get(i).getId())
                break;
        // -1 when the saved song is no longer in the list
        if (i == list.size()) i = -1;

        if (i != -1) {
            PlaybackState.currentSongId = songId;
            // The saved position is kept only when it matches the index where the song was
            // actually found. For example, with the song found at index 3 and a saved pos of 3,
            // currentPosition becomes 3. If the saved pos is 5 because the list changed, playback
            // falls back to index 0 and the first song, not to index 3.
            if (songPos >= 0 && songPos < list.size() && songPos == i)
                PlaybackState.currentPosition = songPos;
            else {
                PlaybackState.currentPosition = 0;
                PlaybackState.currentSongId = list.get(0).getId();
            }
            return true;
        } else {
            // The saved song is gone from the list, so playback starts from the first song.
            PlaybackState.currentPosition = 0;
            PlaybackState.currentSongId = list.get(0).getId();
        }
        return true;
    }

    /**
     * A limit of 0 asks querySongs for every matching row, sorted by the user's preferences.
     */
    public static List<Song> getSongsWhere(Context context, String where) {
        if (context == null) return new ArrayList<>();
        return querySongs(context, 0, where);
    }

    /**
     * History is stored as ids with a trailing comma, for example "12,7,30,". The method returns
     * an empty list for a null context but null when no history is stored, so callers must check
     * for both.
     */
    public static List<Song> getHistorySongs(Context context) {
        List<Song> list = new ArrayList<>();
        if (context == null) return list;

        SharedPreferences pref = AppUtils.getPreferences(context);
        String data = pref.getString("pref_list_history", "");
        if ("".equals(data)) return null;

        int maxSize = pref.getInt("pref_num_of_song_history", AppConstants.HISTORY_MAX_SIZE);
        // stored ids end with a trailing comma
        data = data.substring(0, data.length() - 1);
        // The query returns matches in the user's sort order, so the loop below puts them back
        // into stored id order.
        List<Song> songs = getSongsWhere(context, MediaStore.Audio.Media._ID + " IN (" + data + ")");
        String[] ids = data.split(",");

        // With a cap of 2 and stored ids "12,7,30", only "12,7," is kept and written back,
        // trailing comma included so the format stays the same. The query above ran before the
        // trim, so the extra songs were fetched but are not returned.
        if (ids.length > maxSize) {
            String newIds = "";
            for (int i = 0; i < maxSize; i++) newIds += ids[i] + ",";
            ids = newIds.split(",");
            pref.edit().putString("pref_list_history", newIds).apply();
        }

        // Each stored id picks its song and removes it from the pool. A repeated id therefore adds
        // the song once, and ids with no matching song are skipped. Long.parseLong throws on any
        // non-numeric id.
        for (String id : ids)
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).getId() == Long.parseLong(id)) {
                    list.add(songs.get(i));
                    songs.remove(i);
                    break;
                }
        return list;
    }

    /**
     * Favorites use the same trailing-comma id format as history and also return null when empty.
     * The result follows querySongs' sort order, not the stored order.
     */
    public static List<Song> getFavoriteSongs(Context context) {
        if (context == null) return new ArrayList<>();
        SharedPreferences pref = AppUtils.getPreferences(context);
        String favIds = pref.getString("pref_list_favorites", "");
        if ("".equals(favIds))
            return null;

        favIds = favIds.substring(0, favIds.length() - 1);
        return getSongsWhere(context, MediaStore.Audio.Media._ID + " IN (" + favIds + ")");
    }

    /**
     * When limit is 0, all rows come back sorted by the user's preferences. When limit is
     * positive, " LIMIT n" is appended to the sort-order string, and the rows stay newest-added
     * first.
     */
    public static List<Song> querySongs(Context context, int limit, String where) {
        List<Song> songs = new ArrayList<>();
        if (context == null) return songs;

        String[] cols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED
        };

        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor;

        if (limit == 0)
            cursor = resolver.query(uri, cols, where, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        else
            cursor = resolver.query(uri, cols, where, null, MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT " + limit);

        if (cursor != null && cursor.moveToFirst()) {
            int id_index = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int title_index = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int album_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artist_index = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int data_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumId_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistId_index = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int dateAdded_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);

            do {
                long id = cursor.getLong(id_index);
                String title = cursor.getString(title_index);
                String album = cursor.getString(album_index);
                String artist = cursor.getString(artist_index);
                String data = cursor.getString(data_index);
                long albumId = cursor.getLong(albumId_index);
                long artistId = cursor.getLong(artistId_index);
                long dateAdded = cursor.getLong(dateAdded_index);

                // Inside a do-while, continue jumps to the moveToNext() condition, so a skipped
                // row still advances the cursor.
                if (TextUtils.isEmpty(data)) continue;
                if (TextUtils.isEmpty(title)) title = "Song Unknown";
                if (TextUtils.isEmpty(artist)) artist = "Unknown";

                songs.add(new Song(id, title, album, artist, data, albumId, artistId, dateAdded));

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        if (limit == 0) {
            SharedPreferences pref = AppUtils.getPreferences(context);
            // Song's sort key and direction are static fields that Collections.sort reads through
            // Song's comparison, so they must be set before the sort call.
            Song.sortBy = pref.getInt("pref_sort_by", 0);
            Song.sortOrder = pref.getInt("pref_sort_order", 0);
            Collections.sort(songs);
        }

        return songs;
    }

    /**
     * Returns the number of playlist rows deleted, or 0 for a null context.
     */
    public static int deletePlaylist(Context context, long playlistId) {
        if (context == null) return 0;
        return context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Returns the number of playlist rows renamed, or 0 for a null context.
     */
    public static int renamePlaylist(Context context, long playlistId, String newName) {
        if (context == null) return 0;
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        return resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    public static List<Playlist> getPlaylists(Context context) {
        return queryPlaylists(context, 0);
    }

    /**
     * Lists playlists newest first, using the same limit rule as querySongs. Each playlist needs a
     * second count(*) query on its members URI, and a failed count is reported as 0.
     */
    public static List<Playlist> queryPlaylists(Context context, int limit) {
        List<Playlist> playlists = new ArrayList<>();
        if (context == null) return playlists;

        String[] cols = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED
        };

        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cursor;

        if (limit == 0)
            cursor = resolver.query(uri, cols, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " DESC");
        else
            cursor = resolver.query(uri, cols, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " DESC LIMIT " + limit);

        if (cursor != null && cursor.moveToFirst()) {

            int id_index = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int name_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int dateAdded_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);

            int count;

            do {
                long id = cursor.getLong(id_index);
                String name = cursor.getString(name_index);
                if (TextUtils.isEmpty(name)) name = "Unknown";
                long dateAdded = cursor.getLong(dateAdded_index);

                // Reusing cols here does not affect the outer cursor, because that query has
                // already run.
                cols = new String[]{"count(*)"};
                Cursor c = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), cols, null, null, null);

                if (c != null && c.moveToFirst()) {
                    count = c.getInt(0);
                    c.close();
                } else count = 0;

                playlists.add(new Playlist(id, name, count, dateAdded));

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return playlists;
    }

    /**
     * Lists a playlist's songs, newest-added member first, with no user sort applied. Each Song
     * takes AUDIO_ID as its id, so ids match MediaStore audio ids rather than member row ids. Ids
     * at or below zero yield an empty list.
     */
    public static List<Song> getPlaylistSongs(Context context, long playlistId) {
        if (context == null || playlistId <= 0) return new ArrayList<>();

        List<Song> songs = new ArrayList<>();
        String[] cols = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.DATE_ADDED
        };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), cols, null, null, MediaStore.Audio.Playlists.Members.DATE_ADDED + " DESC");

        if (cursor != null && cursor.moveToFirst()) {

            int id_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            int title_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE);
            int album_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM);
            int artist_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST);
            int data_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
            int albumId_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistId_index = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int dateAdded_index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATE_ADDED);

            do {
                long id = cursor.getLong(id_index);
                String title = cursor.getString(title_index);
                String album = cursor.getString(album_index);
                String artist = cursor.getString(artist_index);
                String data = cursor.getString(data_index);
                long albumId = cursor.getLong(albumId_index);
                long artistId = cursor.getLong(artistId_index);
                long dateAdded = cursor.getLong(dateAdded_index);

                if (TextUtils.isEmpty(data))
                    continue;

                if (TextUtils.isEmpty(title)) title = "Song Unknown";
                if (TextUtils.isEmpty(artist)) artist = "Unknown";

                Song song = new Song(id, title, album, artist, data, albumId, artistId, dateAdded);
                songs.add(song);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return songs;
    }

    /**
     * Lists albums by name, ascending. The album art string comes straight from the cursor and may
     * be null.
     */
    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        if (context == null) return albums;

        String[] cols = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols, null, null,
                MediaStore.Audio.Albums.ALBUM + " ASC");

        if (cursor != null && cursor.moveToFirst()) {

            int id_index = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int name_index = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int artist_index = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int albumArt_index = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            int numberOfSongs_index = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

            do {
                long id = cursor.getLong(id_index);
                String name = cursor.getString(name_index);
                if (TextUtils.isEmpty(name)) name = "Unknown";
                String artist = cursor.getString(artist_index);
                if (TextUtils.isEmpty(artist)) artist = "Unknown";
                String albumArtUri = cursor.getString(albumArt_index);
                int numberOfSongs = cursor.getInt(numberOfSongs_index);

                albums.add(new Album(id, name, artist, albumArtUri, numberOfSongs, 0L));

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return albums;
    }

    /**
     * Lists artists by name, ascending, with "Unknown" for an empty name.
     */
    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        if (context == null) return artists;

        String[] cols = new String[]{
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };

        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(
                uri, cols, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");

        if (cursor != null && cursor.moveToFirst()) {

            int id_index = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            int name_index = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
            int tracks_index = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

            do {
                long id = cursor.getLong(id_index);
                String name = cursor.getString(name_index);
                if (TextUtils.isEmpty(name)) name = "Unknown";
                int numOfTracks = cursor.getInt(tracks_index);

                artists.add(new Artist(id, name, numOfTracks, 0L));

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return artists;
    }

    /**
     * Opens the album art content URI for the album id and decodes it. Any Exception, and any
     * Error such as an out-of-memory failure while decoding, yields null instead of propagating.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {

        if (context == null) return null;

        Bitmap albumArt = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);

        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                albumArt = BitmapFactory.decodeFileDescriptor(fd, null, options);
                pfd.close();
            }
        } catch (Error ee) {
        } catch (Exception e) {
        }
        return albumArt;
    }

    // album art uri for an album id
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Adds a song to the playlist whose name matches case-insensitively, creating the playlist
     * first if none matches. It reports the outcome through a toast: no song, already present,
     * added, or failed.
     */
    public static void addSongToPlaylist(Context context, String playlistName, long songId) {
        if (songId == 0) {
            ToastUtils.show(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return;
        }

        long playlistId = 0;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                // The first playlist whose name matches ignoring case is used, in the provider's
                // row order.
                if (name.equalsIgnoreCase(playlistName)) {
                    playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        Uri uri = null;

        if (playlistId == 0) { // no playlist
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());

            // The Uri returned by insert is not used, so the new playlist's id is looked up again
            // by name.
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            playlistId = getPlaylistIdByName(context, playlistName);
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            AppLog.logInfo("Added Playlist: " + uri);
        } else
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        if (uri != null) {
            // A song already in the playlist is not added a second time. The method shows a toast
            // and returns early.
            cursor = resolver.query(uri, null, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ToastUtils.show(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                cursor.close();
                return;
            }
            if (cursor != null) cursor.close();

            cursor = resolver.query(uri, new String[]{"count(*)"}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int base = cursor.getInt(0);
                cursor.close();

                ContentValues values = new ContentValues();
                // Play order is the current member count, so the song goes after the others.
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Long.valueOf(base));
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                resolver.insert(uri, values);

                ToastUtils.show(context, context.getString(R.string.add_to_playlist_success) + " "
                        + playlistName + " " + context.getString(R.string.success), Toast.LENGTH_SHORT);
                return;
            }
        }
        // This failure toast is reached only when the member count could not be read.
        ToastUtils.show(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
    }

    /**
     * Returns the id of the first playlist whose name matches ignoring case, or 0 when none
     * matches or the context is null.
     */
    public static long getPlaylistIdByName(Context context, String name) {
        if (context == null) return 0;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                String n = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));

                if (n.equalsIgnoreCase(name)) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    cursor.close();
                    return id;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return 0;
    }

    /**
     * Deletes every member of the playlist but leaves the playlist row itself in place.
     */
    public static void clearPlaylist(Context context, long playlistId) {
        if (context == null || playlistId == 0) return;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Appends each song whose id is not already queued and adds its new queue index to the end of
     * playOrder. For example, with 5 songs queued, a new song gets index 5. The player is
     * refreshed only when at least one song was added, and the Activity must be a MainActivity.
     */
    public static void addToQueue(Activity activity, List<Song> songs) {
        if (songs.isEmpty())
            ToastUtils.show(activity, R.string.no_song_selected, Toast.LENGTH_SHORT);
        else {
            boolean isAdded = false;
            for (Song song : songs) {
                boolean exists = false;
                for (Song s : PlaybackState.queue) {
                    if (s.getId() == song.getId()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    PlaybackState.queue.add(song);
                    PlaybackState.playOrder.add(PlaybackState.queue.size() - 1);
                    isAdded = true;
                }
            }
            if (isAdded) {
                ((MainActivity) activity).refreshPlayer();
                ToastUtils.show(activity, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
            } else
                ToastUtils.show(activity, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Moves each given song to just after the current one, skipping the current song itself. Each
     * song goes into the same slot, so when no removal moves the current index, the last song in
     * the list ends up first in line.
     */
    public static void playNext(Activity activity, List<Song> songs) {
        if (songs.isEmpty())
            ToastUtils.show(activity, R.string.no_song_selected, Toast.LENGTH_SHORT);
        else {
            for (Song song : songs) {
                if (song.getId() == PlaybackState.currentSongId)
                    continue;
                for (int i = 0; i < PlaybackState.queue.size(); i++) {
                    if (PlaybackState.queue.get(i).getId() == song.getId()) {
                        // Removing an entry before the current song shifts the current index down
                        // by one; playOrder follows the songs after it.
                        PlaybackState.removeFromQueue(i);
                    }
                }
                // With currentPosition 2 and queue [a,b,c,d], x goes in at 3, giving [a,b,c,x,d].
                // The loop below turns d's playOrder entry from 3 into 4, and 3 is then put at the
                // front of playOrder.
                PlaybackState.queue.add(PlaybackState.currentPosition + 1, song);
                for (int i = 0; i < PlaybackState.playOrder.size(); i++) {
                    Integer pos = PlaybackState.playOrder.get(i);
                    if (pos > PlaybackState.currentPosition)
                        PlaybackState.playOrder.set(i, pos + 1);
                }
                PlaybackState.playOrder.add(0, PlaybackState.currentPosition + 1);
            }
            ((MainActivity) activity).refreshPlayer();
            ToastUtils.show(activity, R.string.msg_play_next, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Replaces the queue with the given songs, turns shuffle on in both PlaybackState and
     * preferences, starts playback of the list and expands the player panel.
     */
    public static void shuffleAndPlay(Activity activity, List<Song> songs, long listId, int listType) {
        if (songs.isEmpty())
            ToastUtils.show(activity, R.string.no_song_selected, Toast.LENGTH_SHORT);
        else {
            PlaybackState.listType = listType;
            PlaybackState.shuffle = true;
            SharedPreferences pref = AppUtils.getPreferences(activity);
            pref.edit().putBoolean("pref_shuffle", true).apply();
            PlaybackState.queue.clear();
            PlaybackState.queue.addAll(songs);
            // PlaybackState.listId still holds the previous list's id here, so playOrder is
            // cleared only when switching to a different list. Replaying the same list keeps the
            // existing order.
            if (PlaybackState.listId != listId)
                PlaybackState.playOrder.clear();
            PlaybackController.startPlayback(activity, listId);
            ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }
}
