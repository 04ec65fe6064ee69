/*
 * Holds shared constants: list-type codes and the negative ids of built-in lists, which
 * MediaQueries uses to rebuild the play queue, along with repeat and shuffle flags, request codes,
 * intent action strings, handler message codes and list-size limits.
 */
package com.calvetix.musicplayer.data;

public class AppConstants {

    public static final int DEFAULT_DURATION = 180;

    /**
     * List-type codes saved under song_type. restoreLastState loads the favorites, history,
     * playlist, artist, album and top lists by these codes, and LIST_TYPE_ALL or any other nonzero
     * code falls to its default branch, which loads every song. A stored type of 0 makes the
     * restore give up, so zero must stay unused here.
     */
    public static final int LIST_TYPE_FAVORITES = 1;
    public static final int LIST_TYPE_HISTORY = 2;
    public static final int LIST_TYPE_PLAYLIST = 3;
    public static final int LIST_TYPE_ARTIST = 4;
    public static final int LIST_TYPE_ALBUM = 5;
    public static final int LIST_TYPE_TOP = 6;
    public static final int LIST_TYPE_ALL = 7;

    /**
     * Negative ids for lists that are not MediaStore playlists. They are nonzero, so
     * restoreLastState accepts them. getPlaylistSongs returns an empty list for any id at or below
     * zero, so these ids never reach a members query.
     */
    public static final long ID_ALL = -1;
    public static final long ID_FAVORITES = -2;
    public static final long ID_HISTORY = -3;
    public static final long ID_TOP = -4;

    public static final int REPEAT_OFF = 0;
    public static final int REPEAT_ONE = 1;

    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;

    public static final int REQUEST_CODE_18 = 18;
    public static final int REQUEST_CODE_19 = 19;
    public static final int REQUEST_CODE_20 = 20;
    public static final int REQUEST_CODE_21 = 21;
    public static final int REQUEST_CODE_22 = 22;
    public static final int REQUEST_CODE_24 = 24;
    public static final int REQUEST_CODE_25 = 25;
    public static final int REQUEST_CODE_256 = 256;
    public static final int REQUEST_CODE_257 = 257;
    public static final int REQUEST_CODE_4097 = 4097;
    public static final int REQUEST_CODE_4098 = 4098;
    public static final int REQUEST_CODE_4105 = 4105;
    public static final int REQUEST_CODE_258 = 258;

    public static final boolean DEBUG = true;
    public static final int REQUEST_CODE_5 = 5;
    public static final int REQUEST_CODE_WRITE_SETTINGS = 259;

    public static final String SUPPORT_EMAIL = "support@mail.example";
    public static final String CROSS_APPS_URL = "http://apps.example/cross_apps.txt";

    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PLAY_SHUFFLE = "action_play_shuffle";
    public static final String ACTION_PLAY_SHUFFLE_WIDGET = "action_play_shuffle_widget";
    public static final String ACTION_PLAY_REPEAT_WIDGET = "action_play_repeat_widget";

    public static final String ACTION_TIME_COUNTDOWN = "action_time_countdown";
    public static final String ACTION_INIT_PLAYER = "action_init_player";
    public static final String ACTION_OPEN_LOCK_SCREEN = "action_open_lock_screen";

    public static final int GRID_SPAN = 4;
    /**
     * restoreLastState passes this limit to querySongs for the top list, which yields the ten most
     * recently added songs, newest first, without the user's sort.
     */
    public static final int TOP_SONGS_LIMIT = 10;
    public static final int RECENT_SONGS_LIMIT = 10;
    /**
     * Default cap on stored history ids, used when pref_num_of_song_history is absent.
     * getHistorySongs trims the stored id string to the cap and writes it back.
     */
    public static final int HISTORY_MAX_SIZE = 50;
    public static final int MSG_SEEK = 7;
    public static final int MSG_STOP_PROGRESS = 8;
    public static final int MSG_START_PROGRESS = 9;
    public static final int MSG_SET_REPEAT_ONE = 10;
    public static final int TIMER_REQUEST_ID = 1111;
}
