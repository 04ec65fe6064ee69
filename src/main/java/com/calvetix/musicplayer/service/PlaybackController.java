/*
 * Sends PlaybackService one action per call by starting it with an explicit intent. The caller
 * gets no result and learns of changes only from the service's messages.
 */
package com.calvetix.musicplayer.service;

import android.content.Context;
import android.content.Intent;

import com.calvetix.musicplayer.data.AppConstants;

/**
 * The screens' way to steer PlaybackService: each call sends it one action.
 */
public class PlaybackController {
    public static final String EXTRA_LIST_ID = "list_id";

    public static void play(Context context) {
        send(context, AppConstants.ACTION_PLAY);
    }

    public static void pause(Context context) {
        send(context, AppConstants.ACTION_PAUSE);
    }

    public static void next(Context context) {
        send(context, AppConstants.ACTION_NEXT);
    }

    public static void previous(Context context) {
        send(context, AppConstants.ACTION_PREVIOUS);
    }

    /** Starts the shuffled queue of the list listId. */
    public static void startPlayback(Context context, long listId) {
        context.startService(new Intent(context, PlaybackService.class)
                .setAction(AppConstants.ACTION_PLAY_SHUFFLE).putExtra(EXTRA_LIST_ID, listId));
    }

    private static void send(Context context, String action) {
        context.startService(new Intent(context, PlaybackService.class).setAction(action));
    }
}
