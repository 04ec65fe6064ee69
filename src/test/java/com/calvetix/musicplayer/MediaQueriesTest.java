/*
 * Robolectric tests for MediaQueries, PlaybackState and AppUtils, run against three songs that
 * setUp adds to a temporary folder through Device. Most tests steer MediaQueries by writing keys
 * into the app's shared preferences. They then read back song ids, the rewritten preference
 * strings or the static PlaybackState fields, which several tests also set by hand before calling
 * in. Only the queue-helper and drawer tests start MainActivity; the rest need just the
 * application.
 */
package com.calvetix.musicplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.fragment.SettingsFragment;
import com.calvetix.musicplayer.model.Song;
import com.nu.musicfm.ofline.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaQueriesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Device device;
    private SharedPreferences prefs;
    /**
     * Added in the order beta, alpha, gamma while their titles sort Alpha, beta, gamma, so a list
     * that only kept insertion order cannot pass the title checks.
     */
    private long beta, alpha, gamma;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        prefs = AppUtils.getPreferences(device.app);
        // After the folder come title, artist, album, a number and a duration in ms; the numbers
        // 2, 3, 1 give a second ordering, gamma, beta, alpha.
        beta = device.addSong(folder.getRoot(), "beta", "B", "X", 2, 1000);
        alpha = device.addSong(folder.getRoot(), "Alpha", "A", "X", 3, 1000);
        gamma = device.addSong(folder.getRoot(), "gamma", "C", "Y", 1, 1000);
    }

    private List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song song : songs) ids.add(song.getId());
        return ids;
    }

    private List<Long> sorted(int by, int order) {
        prefs.edit().putInt("pref_sort_by", by).putInt("pref_sort_order", order).commit();
        return ids(MediaQueries.getSongsWhere(device.app, null));
    }

    @Test
    public void theFourSortOrders() {
        // Key 0 orders by title and key 1 by the number given to addSong; direction 1 reverses
        // either, so key 1 ascending is gamma (1), beta (2), alpha (3).
        assertEquals(Arrays.asList(alpha, beta, gamma), sorted(0, 0));
        assertEquals(Arrays.asList(gamma, beta, alpha), sorted(0, 1));
        assertEquals(Arrays.asList(gamma, beta, alpha), sorted(1, 0));
        assertEquals(Arrays.asList(alpha, beta, gamma), sorted(1, 1));
    }

    @Test
    public void restoreLastStateKeepsThePositionOnlyWhenItPointsAtTheSavedSong() {
        // Nothing is saved yet, so there is nothing to restore and the call returns false.
        assertFalse(MediaQueries.restoreLastState(device.app));

        prefs.edit().putLong("song_list_id", AppConstants.ID_ALL).putInt("song_type", AppConstants.LIST_TYPE_ALL)
                .putLong("song_id", beta).putInt("song_pos", 1).commit();
        // Type ALL rebuilds every song in title order; position 1 holds beta, the saved song id,
        // so both the position and the song are kept.
        assertTrue(MediaQueries.restoreLastState(device.app));
        assertEquals(Arrays.asList(alpha, beta, gamma), ids(PlaybackState.queue));
        assertEquals(1, PlaybackState.currentPosition);
        assertEquals(beta, PlaybackState.currentSongId);

        PlaybackState.queue.clear();
        prefs.edit().putInt("song_pos", 2).commit();
        // Position 2 holds gamma, not the saved beta, so the restore falls back to position 0 and
        // alpha instead of searching the list for beta.
        assertTrue(MediaQueries.restoreLastState(device.app));
        assertEquals(0, PlaybackState.currentPosition);
        assertEquals(alpha, PlaybackState.currentSongId);

        // a list played from the favourites comes back as the favourites
        PlaybackState.queue.clear();
        // Lists are stored as ids each followed by a comma; with the type set to favourites the
        // queue is gamma alone, and the history entry for beta plays no part.
        prefs.edit().putInt("song_type", AppConstants.LIST_TYPE_FAVORITES)
                .putString("pref_list_favorites", gamma + ",").putString("pref_list_history", beta + ",").commit();
        assertTrue(MediaQueries.restoreLastState(device.app));
        assertEquals(Collections.singletonList(gamma), ids(PlaybackState.queue));
    }

    @Test
    public void historyIsNewestFirstAndCutBackToItsSize() {
        // History is stored newest first; with a limit of 2, beta, the third entry, is left out of
        // the result and also cut from the stored string.
        prefs.edit().putString("pref_list_history", gamma + "," + alpha + "," + beta + ",")
                .putInt("pref_num_of_song_history", 2).commit();
        assertEquals(Arrays.asList(gamma, alpha), ids(MediaQueries.getHistorySongs(device.app)));
        assertEquals(gamma + "," + alpha + ",", prefs.getString("pref_list_history", ""));
    }

    @Test
    public void addSongToPlaylistCreatesAMissingPlaylistOnceAndRefusesASongInIt() {
        // Road is created for alpha and road reuses it, so names match without regard to case;
        // beta under Road again is refused with a toast, leaving one playlist of two songs.
        MediaQueries.addSongToPlaylist(device.app, "Road", alpha);
        MediaQueries.addSongToPlaylist(device.app, "road", beta);
        MediaQueries.addSongToPlaylist(device.app, "Road", beta);
        assertEquals(device.app.getString(R.string.song_available_in_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MediaQueries.getPlaylists(device.app).size());
        long id = MediaQueries.getPlaylistIdByName(device.app, "Road");
        assertEquals(2, MediaQueries.getPlaylistSongs(device.app, id).size());
    }

    @Test
    public void playNextAndAddToQueueKeepQueuePositionAndPlayOrderInStep() {
        MainActivity activity = device.start();
        List<Song> all = MediaQueries.getSongsWhere(device.app, "_id = " + gamma);
        all.addAll(MediaQueries.getSongsWhere(device.app, "_id <> " + gamma));
        Song first = all.get(0), second = all.get(1), third = all.get(2);
        // Queue [second, first, third] with first playing at index 1; playOrder holds the indices
        // still to come, 0 and 2.
        PlaybackState.queue.addAll(Arrays.asList(second, first, third));
        PlaybackState.currentPosition = 1;
        PlaybackState.currentSongId = first.getId();
        PlaybackState.playOrder.addAll(Arrays.asList(0, 2));

        // second is moved, not copied, to just after the current song: it goes from index 0 to 1,
        // the current position shifts from 1 to 0, and the pending indices become 1 and 2.
        MediaQueries.playNext(activity, Collections.singletonList(second));
        assertEquals(Arrays.asList(first, second, third), PlaybackState.queue);
        assertEquals(0, PlaybackState.currentPosition);
        assertEquals(Arrays.asList(1, 2), PlaybackState.playOrder);

        PlaybackState.queue.remove(2);
        // The Integer cast removes the value 2 from playOrder, not the element at index 2.
        PlaybackState.playOrder.remove((Integer) 2);
        // The first call appends third at index 2 and adds 2 to playOrder; the second finds it
        // already queued, changes nothing and shows the in-queue toast.
        MediaQueries.addToQueue(activity, Collections.singletonList(third));
        MediaQueries.addToQueue(activity, Collections.singletonList(third));
        assertEquals(Arrays.asList(first, second, third), PlaybackState.queue);
        assertEquals(Arrays.asList(1, 2), PlaybackState.playOrder);
        assertEquals(device.app.getString(R.string.msg_songs_in_queue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPlayOrderLeavesOutTheCurrentSong() {
        PlaybackState.queue.addAll(MediaQueries.getSongsWhere(device.app, null));
        PlaybackState.queue.addAll(MediaQueries.getSongsWhere(device.app, null));
        PlaybackState.currentPosition = 1;
        // Six queued entries with position 1 current: the rebuilt order is every other index, in
        // ascending order.
        PlaybackState.resetPlayOrder();
        assertEquals(Arrays.asList(0, 2, 3, 4, 5), PlaybackState.playOrder);
        PlaybackState.shuffle = true;
        // Shuffle may reorder the indices, so a sorted copy is compared: the same five, still
        // without 1.
        PlaybackState.resetPlayOrder();
        List<Integer> order = new ArrayList<>(PlaybackState.playOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 2, 3, 4, 5), order);
    }

    @Test
    public void seekBarConversions() {
        // 30,000 of 120,000 ms is 25 %, a zero duration gives 0 instead of dividing by zero, and
        // 25 % of 120,000 ms maps back to 30,000 ms.
        assertEquals(25, AppUtils.getProgressPercentage(30000, 120000));
        assertEquals(0, AppUtils.getProgressPercentage(5000, 0));
        assertEquals(30000, AppUtils.progressToTime(25, 120000));
        // 187 s shows as 3:07; 3,723 s is 1 h 2 min 3 s, shown with an hour field and two-digit
        // minutes.
        assertEquals("3:07", AppUtils.formatDuration(187000));
        assertEquals("1:02:03", AppUtils.formatDuration(3723000));
    }

    @Test
    public void drawerItemsDoTheirJobs() {
        MainActivity activity = device.start();
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // started by the click just before it.
        activity.findViewById(R.id.nav_rate).performClick();
        assertEquals("market://details?id=com.nu.musicfm.ofline",
                shadowOf(device.app).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.nav_feedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(device.app).getNextStartedActivity().getAction());
        activity.findViewById(R.id.nav_more_app).performClick();
        assertTrue(shadowOf(device.app).getNextStartedActivity().getDataString().startsWith("market://search"));
        activity.findViewById(R.id.nav_info).performClick();
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle() != null);
        activity.findViewById(R.id.nav_our_apps).performClick();
        // Fragment commits run asynchronously, so the idle lets them apply before each fragment
        // lookup.
        device.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment").isAdded());
        activity.findViewById(R.id.nav_setting).performClick();
        device.idle();
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertTrue(content instanceof SettingsFragment);
    }
}
