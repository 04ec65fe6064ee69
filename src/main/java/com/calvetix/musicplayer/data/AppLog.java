/*
 * Writes info messages under one log tag, only when AppConstants.DEBUG is true.
 */
package com.calvetix.musicplayer.data;

import android.util.Log;

public class AppLog {
    private static final String TAG = "MusicPlayer";

    public static void logInfo(String message) {
        if (AppConstants.DEBUG) Log.i(TAG, message);
    }
}
