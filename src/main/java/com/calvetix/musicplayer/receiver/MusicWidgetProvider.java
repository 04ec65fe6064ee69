/*
 * Draws the home-screen widget from the shared PlaybackState fields and wires each button to a
 * PendingIntent that sends one action to PlaybackService. The system calls onUpdate for the ids it
 * asks about, and updateWidgets redraws every placed instance. Both paths go through buildViews,
 * so they always show the same views. The widget keeps no state of its own, so what it shows is
 * only as fresh as its last redraw.
 */
package com.calvetix.musicplayer.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackService;
import com.nu.musicfm.ofline.R;

/**
 * Home-screen widget: the current song and the playback buttons, drawn from PlaybackState. Each
 * button sends its action to PlaybackService.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // The same RemoteViews is applied to every id, since nothing in the layout depends on
        // which instance it is.
        manager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    /** Redraws every instance of the widget; PlaybackService calls it when song or state change. */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MusicWidgetProvider.class));
        manager.updateAppWidget(ids, buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        // currentPosition is set to -1 when no playable song is left, so both bounds are checked
        // before reading the queue. Out of range, the app name takes the title's place and the
        // artist line is blank.
        int position = PlaybackState.currentPosition;
        if (position >= 0 && position < PlaybackState.queue.size()) {
            Song song = PlaybackState.queue.get(position);
            views.setTextViewText(R.id.widget_title, song.getTitle());
            views.setTextViewText(R.id.widget_artist, song.getArtist());
        } else {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.widget_artist, "");
        }

        views.setImageViewResource(R.id.widget_play_pause,
                PlaybackState.isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        views.setImageViewResource(R.id.widget_shuffle,
                PlaybackState.shuffle ? R.drawable.ic_shuffle : R.drawable.ic_no_shuffle);
        // Both flags set means repeat one, which matches the service's cycle of off, all, one.
        // repeatAll alone shows repeat all, and every other case, including repeatOne alone, shows
        // no repeat.
        int repeatIcon = R.drawable.ic_non_repeat;
        if (PlaybackState.repeatOne && PlaybackState.repeatAll) {
            repeatIcon = R.drawable.ic_repeat_one;
        } else if (PlaybackState.repeatAll) {
            repeatIcon = R.drawable.ic_repeat_all;
        }
        views.setImageViewResource(R.id.widget_repeat, repeatIcon);

        views.setOnClickPendingIntent(R.id.widget_previous,
                PlaybackService.actionIntent(context, AppConstants.ACTION_PREVIOUS));
        // The play/pause target is fixed when the views are built. The widget must therefore be
        // redrawn after each play or pause for a tap to send the opposite action.
        views.setOnClickPendingIntent(R.id.widget_play_pause, PlaybackService.actionIntent(context,
                PlaybackState.isPlaying ? AppConstants.ACTION_PAUSE : AppConstants.ACTION_PLAY));
        views.setOnClickPendingIntent(R.id.widget_next,
                PlaybackService.actionIntent(context, AppConstants.ACTION_NEXT));
        views.setOnClickPendingIntent(R.id.widget_shuffle,
                PlaybackService.actionIntent(context, AppConstants.ACTION_PLAY_SHUFFLE_WIDGET));
        views.setOnClickPendingIntent(R.id.widget_repeat,
                PlaybackService.actionIntent(context, AppConstants.ACTION_PLAY_REPEAT_WIDGET));
        return views;
    }
}
