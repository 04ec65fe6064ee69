package com.calvetix.musicplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.activity.SplashActivity;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.AppLog;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.DialogHelper;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.receiver.MusicWidgetProvider;
import com.nu.musicfm.ofline.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Plays PlaybackState.queue with one MediaPlayer. Screens steer it with intents (see
 * PlaybackController) and with messages to handler: 7 seeks to percent arg1 and resumes progress,
 * 8 stops progress while the seek bar is dragged, 9 sends progress now and keeps sending, 10 sets
 * repeatOne (obj Boolean). It reports to MainActivity.mainHandler: 11 song changed (obj null) or
 * an unplayable song dropped (obj that Song), 12 playing, 13 paused or stopped, 14 progress
 * (obj long[]{position ms, duration ms}) about once a second while playing.
 */
public class PlaybackService extends Service
        implements Handler.Callback, MediaPlayer.OnCompletionListener {
    /** Created in onCreate on the main looper; check isReady before posting to it. */
    public static Handler handler;
    /**
     * Set true at the end of onCreate, after handler exists, and false in onDestroy.
     */
    public static boolean isReady;
    /** True while a song prepares. */
    public static boolean isBusy;

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new PlaybackBinder();
    private MediaPlayer player;
    private SharedPreferences prefs;
    /** Id of the song prepared in player, -1 when none is. */
    private long loadedSongId = -1;
    /** The list (PlaybackState.listId and listType) playOrder was last built for. */
    private long orderListId;
    private int orderListType;

    /**
     * Runs on the main looper and reschedules itself every 1000 ms until removed; every path that
     * stops or reloads the player removes it first.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            notifyMain(14, new long[]{player.getCurrentPosition(), player.getDuration()});
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The sleep timer pauses rather than stops, so the song stays loaded.
     */
    private final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };

    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper runs messages, progress and the sleep timer on the same thread as the
        // MediaPlayer callbacks.
        handler = new Handler(Looper.getMainLooper(), this);
        prefs = AppUtils.getPreferences(this);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // Notification channels exist from Android O; creating one with an existing id keeps that
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        isReady = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The player's audio session id, for the system equalizer. */
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case AppConstants.ACTION_INIT_PLAYER:
                // Prepares without starting, and only when the chosen song is not the loaded one,
                // so repeating this action never interrupts the song in the player.
                if (hasCurrentSong() && PlaybackState.currentSongId != loadedSongId) {
                    updateOrder();
                    playAt(PlaybackState.currentPosition, false);
                }
                break;
            case AppConstants.ACTION_PLAY:
                play();
                break;
            case AppConstants.ACTION_PAUSE:
                pause();
                break;
            case AppConstants.ACTION_NEXT:
                if (hasCurrentSong()) moveTo(nextPosition());
                break;
            case AppConstants.ACTION_PREVIOUS:
                if (hasCurrentSong()) moveTo(previousPosition());
                break;
            case AppConstants.ACTION_STOP:
                // stopped() still posts a paused notification, so the foreground state and the
                // notification are removed after it.
                player.reset();
                loadedSongId = -1;
                stopped();
                stopForeground(true);
                notificationManager().cancel(NOTIFICATION_ID);
                stopSelf();
                break;
            case AppConstants.ACTION_PLAY_SHUFFLE:
                playShuffle(intent.getLongExtra(PlaybackController.EXTRA_LIST_ID, 0));
                break;
            case AppConstants.ACTION_PLAY_SHUFFLE_WIDGET:
                // The order is reset so the next song follows the new shuffle mode.
                PlaybackState.shuffle = !PlaybackState.shuffle;
                prefs.edit().putBoolean("pref_shuffle", PlaybackState.shuffle).apply();
                PlaybackState.resetPlayOrder();
                refreshControls();
                break;
            case AppConstants.ACTION_PLAY_REPEAT_WIDGET:
                toggleRepeat();
                break;
            case AppConstants.ACTION_TIME_COUNTDOWN:
                // Any earlier timer is cancelled; 0 or a missing extra only cancels. Minutes are
                // multiplied as a long, e.g. 30 gives 1,800,000 ms.
                handler.removeCallbacks(sleepTask);
                int minutes = intent.getIntExtra(DialogHelper.EXTRA_MINUTES, 0);
                if (minutes > 0) handler.postDelayed(sleepTask, minutes * 60000L);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case AppConstants.MSG_SEEK:
                player.seekTo(AppUtils.progressToTime(msg.arg1, player.getDuration()));
                restartProgress();
                break;
            case AppConstants.MSG_STOP_PROGRESS:
                handler.removeCallbacks(progressTask);
                break;
            case AppConstants.MSG_START_PROGRESS:
                restartProgress();
                break;
            case AppConstants.MSG_SET_REPEAT_ONE:
                // obj must be a Boolean; null fails on unboxing. Unlike toggleRepeat, this is not
                // written to the preferences.
                PlaybackState.repeatOne = (Boolean) msg.obj;
                break;
        }
        // Every message counts as handled, unknown ones too.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // repeatOne replays the same index; otherwise -1 from nextPosition stops playback.
        moveTo(PlaybackState.repeatOne ? PlaybackState.currentPosition : nextPosition());
    }

    @Override
    public void onDestroy() {
        isReady = false;
        // Pending progress, sleep timer and messages are dropped before release, so progressTask
        // never reads a released player.
        handler.removeCallbacksAndMessages(null);
        player.release();
        PlaybackState.isPlaying = false;
        super.onDestroy();
    }

    /** A PendingIntent sending action to this service, for the notification and the widget. */
    public static PendingIntent actionIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class).setAction(action);
        // Request code 0 for all: PendingIntents differing only in action are still distinct, so
        // each button keeps its own.
        return PendingIntent.getService(context, 0, intent, pendingFlags());
    }

    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }

    /** Resumes the loaded song, or loads and plays the one the screens chose. */
    private void play() {
        if (!hasCurrentSong()) return;
        // Another song was chosen, so it is loaded and started; if it is already loaded, play only
        // resumes, so a repeated play does not restart the song.
        if (PlaybackState.currentSongId != loadedSongId) {
            updateOrder();
            playAt(PlaybackState.currentPosition, true);
        } else if (!PlaybackState.isPlaying) {
            start();
        }
    }

    private void pause() {
        // Not playing means nothing to pause, and stopped() is not run again.
        if (!PlaybackState.isPlaying) return;
        player.pause();
        stopped();
    }

    /**
     * The first song is taken from playOrder when the same list is shuffled again, otherwise it
     * is picked at random and playOrder is rebuilt around it.
     */
    private void playShuffle(long listId) {
        if (PlaybackState.queue.isEmpty()) return;
        int first;
        // Reshuffling the same list takes the next index of the existing order instead of starting
        // a new one.
        if (listId == PlaybackState.listId && !PlaybackState.playOrder.isEmpty()) {
            first = PlaybackState.playOrder.remove(0);
        } else {
            first = new Random().nextInt(PlaybackState.queue.size());
            // The random pick is made current before resetPlayOrder runs.
            PlaybackState.currentPosition = first;
            PlaybackState.resetPlayOrder();
        }
        PlaybackState.listId = listId;
        // Recording the list here stops updateOrder from rebuilding the order just made.
        orderListId = listId;
        orderListType = PlaybackState.listType;
        playAt(first, true);
    }

    /** Repeat cycles off -> all -> one (both flags) -> off, as the player screen's button does. */
    private void toggleRepeat() {
        if (!PlaybackState.repeatAll) {
            PlaybackState.repeatAll = true;
        } else if (!PlaybackState.repeatOne) {
            PlaybackState.repeatOne = true;
        } else {
            PlaybackState.repeatAll = false;
            PlaybackState.repeatOne = false;
        }
        // Both flags are saved on each change; e.g. off to all stores repeatOne false, repeatAll
        // true.
        prefs.edit().putBoolean("pref_repeat_one", PlaybackState.repeatOne)
                .putBoolean("pref_repeat_all", PlaybackState.repeatAll).apply();
        refreshControls();
    }

    /**
     * Before a chosen song starts: playOrder is rebuilt when it is empty or was built for another
     * list, otherwise the chosen index is taken out of it.
     */
    private void updateOrder() {
        if (PlaybackState.playOrder.isEmpty() || PlaybackState.listId != orderListId
                || PlaybackState.listType != orderListType) {
            PlaybackState.resetPlayOrder();
            orderListId = PlaybackState.listId;
            orderListType = PlaybackState.listType;
        } else {
            // Integer.valueOf selects remove(Object), so the entry equal to the index goes, not
            // the element at that index.
            PlaybackState.playOrder.remove(Integer.valueOf(PlaybackState.currentPosition));
        }
    }

    /** The queue index to play after the current song, -1 when playback should stop. */
    private int nextPosition() {
        List<Integer> order = PlaybackState.playOrder;
        if (PlaybackState.shuffle) {
            // With repeatAll an exhausted shuffle order is refilled; without it, it stays empty
            // and playback ends.
            if (order.isEmpty() && PlaybackState.repeatAll) PlaybackState.resetPlayOrder();
            if (!order.isEmpty()) return order.remove(0);
            // A queue of one song has no other index to shuffle.
            return PlaybackState.repeatAll ? PlaybackState.currentPosition : -1;
        }
        // Example: queue of 5, current 4: next is 5, not below 5, so 0 with repeatAll and -1
        // otherwise.
        int next = PlaybackState.currentPosition + 1;
        if (next < PlaybackState.queue.size()) return next;
        return PlaybackState.repeatAll ? 0 : -1;
    }

    /**
     * With shuffle, the last index of playOrder plays and the current song goes back to the
     * front of playOrder, so next returns to it.
     */
    private int previousPosition() {
        List<Integer> order = PlaybackState.playOrder;
        if (PlaybackState.shuffle) {
            // An empty shuffle order has no history to step back into, so the current song plays
            // again.
            if (order.isEmpty()) return PlaybackState.currentPosition;
            order.add(0, PlaybackState.currentPosition);
            return order.remove(order.size() - 1);
        }
        int previous = PlaybackState.currentPosition - 1;
        if (previous >= 0) return previous;
        // At the first song: repeatAll wraps to the last (queue of 5 gives 4); otherwise the first
        // song restarts.
        return PlaybackState.repeatAll ? PlaybackState.queue.size() - 1 : 0;
    }

    /** Plays the song at position; -1 stops after the last song, leaving it current. */
    private void moveTo(int position) {
        if (position >= 0) {
            playAt(position, true);
        } else {
            // loadedSongId is cleared so a later play loads the file again instead of resuming.
            player.reset();
            loadedSongId = -1;
            stopped();
        }
    }

    /**
     * Loads the song at position and starts it when start is set. A song whose file cannot be
     * played is dropped from the queue and the next one is tried.
     */
    private void playAt(int position, boolean start) {
        // Removed before reset and prepare, so progress never reads a player in between songs.
        handler.removeCallbacks(progressTask);
        // Each failed song is removed before the next try, so the queue shrinks on every pass.
        while (position >= 0 && !load(position)) {
            position = dropSong(position);
        }
        if (position < 0) {
            // Nothing playable is left: the screens pick a song again.
            PlaybackState.currentPosition = -1;
            PlaybackState.currentSongId = -1;
            stopped();
            return;
        }
        notifyMain(11, null);
        if (start) {
            // Only songs that start go into the history; a song only prepared by
            // ACTION_INIT_PLAYER leaves it unchanged.
            saveSong(PlaybackState.queue.get(position));
            start();
        } else {
            // Prepared but not started counts as paused; the notification is left as it is, only
            // the widget is redrawn.
            PlaybackState.isPlaying = false;
            PlaybackState.paused = true;
            MusicWidgetProvider.updateWidgets(this);
        }
    }

    /** Makes the song at position current and prepares it; false when its file fails. */
    private boolean load(int position) {
        Song song = PlaybackState.queue.get(position);
        PlaybackState.currentPosition = position;
        PlaybackState.currentSongId = song.getId();
        // Cleared before reset so any failure leaves -1, which is what the return value tests.
        loadedSongId = -1;
        isBusy = true;
        try {
            player.reset();
            player.setDataSource(song.getPath());
            // prepare() blocks the main thread until the file is ready; isBusy covers that span.
            player.prepare();
            loadedSongId = song.getId();
        } catch (IOException | RuntimeException e) {
            AppLog.logInfo("Cannot play " + song.getPath() + ": " + e);
        }
        isBusy = false;
        return loadedSongId != -1;
    }

    /**
     * Removes the song at position from the queue, keeps playOrder in step (its index goes, the
     * larger ones shift down) and returns the next position to try, -1 for none.
     */
    private int dropSong(int position) {
        Song song = PlaybackState.queue.get(position);
        PlaybackState.removeFromQueue(position);
        // One below the removed index, so nextPosition without shuffle gives the same index, now
        // holding the following song. Example: queue of 4, index 2 fails: current becomes 1 and 2
        // (formerly 3) is tried; index 0 gives -1, then 0.
        PlaybackState.currentPosition = position - 1;
        // -1 so no id compares equal to the loaded one.
        PlaybackState.currentSongId = -1;
        notifyMain(11, song);
        return PlaybackState.queue.isEmpty() ? -1 : nextPosition();
    }

    private void start() {
        player.start();
        PlaybackState.isPlaying = true;
        PlaybackState.paused = false;
        // After isPlaying is set, since restartProgress only runs while playing.
        restartProgress();
        notifyMain(12, null);
        updateNotification();
        MusicWidgetProvider.updateWidgets(this);
    }

    /** Playback has paused or stopped. */
    private void stopped() {
        PlaybackState.isPlaying = false;
        PlaybackState.paused = true;
        handler.removeCallbacks(progressTask);
        notifyMain(13, null);
        updateNotification();
        MusicWidgetProvider.updateWidgets(this);
    }

    private void restartProgress() {
        handler.removeCallbacks(progressTask);
        // Runs at once to send a report now; it then repeats every second.
        if (PlaybackState.isPlaying) progressTask.run();
    }

    /** Shuffle or repeat changed from the widget: the player's icons and the widget follow. */
    private void refreshControls() {
        // Resends the current state so the player screen redraws the changed icons.
        notifyMain(PlaybackState.isPlaying ? 12 : 13, null);
        MusicWidgetProvider.updateWidgets(this);
    }

    /**
     * Puts the song at the front of the history ("id," entries, newest first, cut to
     * pref_num_of_song_history) and saves what MediaQueries.restoreLastState reads.
     */
    private void saveSong(Song song) {
        String id = song.getId() + ",";
        // The leading comma makes every entry match as ",id,", so "7," never matches inside "17,".
        // Example: history "5,7,9," and id 7 give ",5,9," then "5,9," then "7,5,9,".
        String history = id + ("," + prefs.getString("pref_list_history", ""))
                .replace("," + id, ",").substring(1);
        String[] ids = history.split(",");
        int maxSize = prefs.getInt("pref_num_of_song_history", AppConstants.HISTORY_MAX_SIZE);
        // split drops the trailing empty entry, so the length is the number of ids; the cut list
        // gets its trailing comma back.
        if (ids.length > maxSize) history = TextUtils.join(",", Arrays.copyOf(ids, maxSize)) + ",";
        prefs.edit().putString("pref_list_history", history)
                .putLong("song_list_id", PlaybackState.listId)
                .putInt("song_type", PlaybackState.listType)
                .putLong("song_id", song.getId())
                .putInt("song_pos", PlaybackState.currentPosition)
                .apply();
    }

    private static boolean hasCurrentSong() {
        // currentPosition is -1 when nothing is playable and can pass the end after the queue
        // shrinks.
        return PlaybackState.currentPosition >= 0
                && PlaybackState.currentPosition < PlaybackState.queue.size();
    }

    private static void notifyMain(int what, Object obj) {
        // With no main screen the reports are dropped.
        if (MainActivity.mainHandler != null) {
            MainActivity.mainHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** In the foreground while playing; a dismissable notification while paused. */
    private void updateNotification() {
        if (!hasCurrentSong()) {
            stopForeground(true);
            notificationManager().cancel(NOTIFICATION_ID);
            return;
        }
        Notification notification = buildNotification(
                PlaybackState.queue.get(PlaybackState.currentPosition));
        if (PlaybackState.isPlaying) {
            // startForeground keeps the service running while playing; stopForeground(false) keeps
            // the paused notification, which setOngoing(false) makes dismissable.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            notificationManager().notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(Song song) {
        Intent open = new Intent(this, SplashActivity.class)
                .setAction(MainActivity.ACTION_EXPANDED_PANEL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The play or pause action depends on this, so the notification is rebuilt on every change
        // of state.
        boolean playing = PlaybackState.isPlaying;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(song.getTitle())
                .setContentText(song.getArtist())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, pendingFlags()))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(R.drawable.ic_skip_previous, getString(R.string.playback_previous),
                        actionIntent(this, AppConstants.ACTION_PREVIOUS))
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        getString(playing ? R.string.playback_pause : R.string.playback_play),
                        actionIntent(this, playing ? AppConstants.ACTION_PAUSE : AppConstants.ACTION_PLAY))
                .addAction(R.drawable.ic_skip_next, getString(R.string.playback_next),
                        actionIntent(this, AppConstants.ACTION_NEXT))
                .addAction(R.drawable.ic_close, getString(R.string.playback_close),
                        actionIntent(this, AppConstants.ACTION_STOP))
                .build();
    }
}
