/*
 * Robolectric tests that tap songs in the Songs tab and drive the running playback service. They
 * check the player through the MediaPlayer shadow that setUp captures. Each test starts
 * MainActivity, taps a row, then advances the clock through Device to let songs play or end. It
 * asserts on the static PlaybackState fields, the views, the foreground notification, the widget
 * or the saved preferences. Every song lasts 2,400,000 ms, which keeps the end-of-song and seek
 * arithmetic easy to trace.
 */
package com.calvetix.musicplayer;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.fragment.PlaySongFragment;
import com.calvetix.musicplayer.receiver.MusicWidgetProvider;
import com.calvetix.musicplayer.service.PlaybackController;
import com.nu.musicfm.ofline.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping a song in the Songs tab and steering the real service; the service's player is mp. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Device device = new Device();
    /**
     * Reassigned by the create listener each time a MediaPlayer is made, so it refers to the most
     * recently created player.
     */
    private ShadowMediaPlayer mp;
    private MainActivity a;
    private long alpha, beta;

    @Before
    public void setUp() throws Exception {
        // Registered before any activity starts, so the service's player is caught from its first
        // creation.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = shadow);
        // Titles sort Alpha, Beta, Gamma, so these are rows 0, 1 and 2 of the Songs list;
        // 2,400,000 ms is 40 minutes, and half of it is 1,200,000 ms.
        alpha = device.addSong(folder.getRoot(), "Alpha", "Ann", "X", 1, 2400000);
        beta = device.addSong(folder.getRoot(), "Beta", "Bob", "Y", 2, 2400000);
        device.addSong(folder.getRoot(), "Gamma", "Gus", "Z", 3, 2400000);
    }

    private void tap(int row) {
        RecyclerView rv = a.findViewById(R.id.rv_list_songs);
        // findViewHolderForAdapterPosition gives only a bound row, so the list must already be
        // laid out when this runs.
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        device.idle(); // the queue task's result starts the service
        device.deliver();
    }

    /** Plays the current song to its end. */
    private void finish() {
        // Idles for the time left plus 10 ms: at 1,000,000 of 2,400,000 ms that is 1,400,010 ms,
        // just past the end.
        device.idleFor(mp.getDurationRaw() - mp.getCurrentPositionRaw() + 10);
    }

    private void pickTimer(int item) {
        // Item 0 turns the timer off and item 1 pauses playback within 15 minutes, as
        // sleepTimerPausesAndOffCancelsIt shows.
        device.click(a, R.id.btn_timer);
        device.pick(item);
        device.deliver();
    }

    @Test
    public void tapShowsSongEverywhereAndSavesIt() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(device.app);
        // The widget exists before the tap, so the provider has a view to update with the new
        // title.
        int widget = shadowOf(widgets).createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        a = device.start();
        tap(1);
        assertEquals(beta, PlaybackState.currentSongId);
        assertEquals(State.STARTED, mp.getState());
        assertEquals("Beta", Device.text(a, R.id.playback_song_title));
        assertEquals("Beta", Device.text(a, R.id.song_title));
        assertEquals("Bob", Device.text(a, R.id.song_artist));
        String shown = Device.text(a, R.id.text_current_duration);
        // Three seconds of clock time must change the elapsed-time text, showing that it is
        // refreshed while the song plays.
        device.idleFor(3000);
        assertNotEquals(shown, Device.text(a, R.id.text_current_duration));
        Notification n = shadowOf(device.service.get()).getLastForegroundNotification();
        assertEquals("Beta", shadowOf(n).getContentTitle());
        assertEquals("Bob", shadowOf(n).getContentText());
        TextView title = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_title);
        assertEquals("Beta", title.getText().toString());
        assertEquals(beta + ",", AppUtils.getPreferences(a).getString("pref_list_history", ""));
        // Clearing the queue and restoring from preferences must land on beta again, so the tap
        // also saved the list and position.
        PlaybackState.queue.clear();
        assertTrue(MediaQueries.restoreLastState(a));
        assertEquals(beta, PlaybackState.queue.get(PlaybackState.currentPosition).getId());
    }

    @Test
    public void playerButtonsSeekAndEndOfSongActOnPlayer() {
        a = device.start();
        tap(0);
        device.click(a, R.id.btn_play_pause);
        assertEquals(State.PAUSED, mp.getState());
        assertFalse(PlaybackState.isPlaying);
        device.click(a, R.id.btn_play_pause);
        assertEquals(State.STARTED, mp.getState());
        device.click(a, R.id.btn_next_song);
        assertEquals("Beta", Device.text(a, R.id.song_title));
        device.click(a, R.id.btn_pre_song);
        assertEquals("Alpha", Device.text(a, R.id.playback_song_title));
        assertEquals(alpha, PlaybackState.currentSongId);

        SeekBar bar = a.findViewById(R.id.seek_bar_duration);
        PlaySongFragment player = (PlaySongFragment) a.getSupportFragmentManager().findFragmentById(R.id.dragView);
        // The drag is acted out by calling the fragment's touch callbacks around a progress of 50,
        // which maps to 1,200,000 ms of the 2,400,000 ms song.
        bar.setProgress(50);
        player.onStartTrackingTouch(bar);
        player.onStopTrackingTouch(bar);
        device.idle();
        // a playing disc animates, so each idle moves the clock on a little
        assertEquals(1200000, mp.getCurrentPositionRaw(), 15000);
        // Ending Alpha moves on to Beta, which starts playing by itself.
        finish();
        assertEquals("Beta", Device.text(a, R.id.song_title));
        assertEquals(State.STARTED, mp.getState());
    }

    @Test
    public void unplayableSongIsDroppedAndTheNextPlays() {
        String path = new File(folder.getRoot(), "Alpha.mp3").getPath();
        // Setting Alpha's file as the data source now throws, so tapping Alpha must skip it: Beta
        // plays, and the queue and the visible list both shrink from three songs to two.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException());
        a = device.start();
        tap(0);
        assertEquals(beta, PlaybackState.currentSongId);
        assertEquals(State.STARTED, mp.getState());
        assertEquals(2, PlaybackState.queue.size());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rv_list_songs)).getAdapter().getItemCount());
    }

    @Test
    public void sleepTimerPausesAndOffCancelsIt() {
        a = device.start();
        tap(0);
        // The timer is set and then turned off; 16 minutes later the song still plays, past the
        // 15-minute mark.
        pickTimer(1);
        pickTimer(0);
        device.idleFor(16 * 60000);
        assertEquals(State.STARTED, mp.getState());
        // Set again and left on, the timer pauses after 15 minutes while the 40-minute Alpha is
        // still current.
        pickTimer(1);
        device.idleFor(15 * 60000);
        assertEquals(State.PAUSED, mp.getState());
        assertFalse(PlaybackState.isPlaying);
        assertEquals(alpha, PlaybackState.currentSongId);
    }

    @Test
    public void nextSongFollowsShuffleAndRepeat() {
        a = device.start();
        tap(0);
        // Two nexts reach position 2; ending it with repeat off stops there, leaving the player
        // idle and not playing.
        PlaybackController.next(a);
        device.deliver();
        PlaybackController.next(a);
        device.deliver();
        finish();
        // end of the queue: the last song stays current, stopped
        assertEquals(2, PlaybackState.currentPosition);
        assertFalse(PlaybackState.isPlaying);
        assertEquals(State.IDLE, mp.getState());
        // With repeat off, three previous calls from position 2 stop at 0 instead of wrapping.
        PlaybackController.previous(a);
        PlaybackController.previous(a);
        PlaybackController.previous(a);
        device.deliver();
        assertEquals(0, PlaybackState.currentPosition);

        // Repeat all: previous at 0 wraps to the last position, 2, and ending position 2 wraps
        // back to 0.
        device.click(a, R.id.btn_repeat); // all
        PlaybackController.previous(a);
        device.deliver();
        assertEquals(2, PlaybackState.currentPosition);
        finish();
        assertEquals(0, PlaybackState.currentPosition);
        // Repeat one replays position 0 when it ends, but an explicit next still moves to position
        // 1.
        device.click(a, R.id.btn_repeat); // one
        finish();
        assertEquals(0, PlaybackState.currentPosition);
        assertEquals(State.STARTED, mp.getState());
        PlaybackController.next(a);
        device.deliver();
        assertEquals(1, PlaybackState.currentPosition);

        device.click(a, R.id.btn_repeat); // off
        // With shuffle on and repeat off, the current song and two song ends visit all three
        // positions, and the next end stops playback; with repeat all, next starts a new round.
        device.click(a, R.id.btn_shuffle);
        Set<Integer> played = new HashSet<>();
        played.add(PlaybackState.currentPosition);
        finish();
        played.add(PlaybackState.currentPosition);
        finish();
        played.add(PlaybackState.currentPosition);
        assertEquals(3, played.size());
        assertTrue(PlaybackState.isPlaying);
        finish();
        assertFalse(PlaybackState.isPlaying);
        device.click(a, R.id.btn_repeat); // all: a new round
        PlaybackController.next(a);
        device.deliver();
        assertTrue(PlaybackState.isPlaying);
    }

    @Test
    public void historyIsNewestFirstWithoutRepeatsCutToSize() {
        // If beta is 2, the stored history is "12,2,72,": two other entries contain beta's digits,
        // so only a whole-entry match may remove beta.
        String other = "1" + beta + ",";
        SharedPreferences prefs = AppUtils.getPreferences(device.app);
        prefs.edit().putString("pref_list_history", other + beta + ",7" + beta + ",")
                .putInt("pref_num_of_song_history", 3).commit();
        a = device.start();
        tap(1);
        // Beta moves to the front without leaving a second copy behind.
        assertEquals(beta + "," + other + "7" + beta + ",", prefs.getString("pref_list_history", ""));
        tap(0);
        // Alpha then goes in front, and the oldest entry, 7 followed by beta's id, is cut to keep
        // three.
        assertEquals(alpha + "," + beta + "," + other, prefs.getString("pref_list_history", ""));
    }
}
