/*
 * Robolectric tests of the sliding player panel in MainActivity. They cover expanding and
 * collapsing it, its lists with the playing song highlighted, its playback and song buttons, and
 * the settings colour and back handling. playFirst adds songs, starts the activity and taps the
 * first row. rows reads the titles a panel list shows, settle runs the panel animation to rest,
 * and icon reports which drawable resource an ImageView was given.
 */
package com.calvetix.musicplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.nu.musicfm.ofline.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerPanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Device device = new Device();
    private MainActivity a;
    private SharedPreferences prefs;

    /** Ids go 1, 2...; the Songs list sorts by title; its row 0 is tapped. */
    private void playFirst(String... titles) throws Exception {
        // Each song gets the artist "By " plus its title, the album Al and 60,000 ms; row 0 is the
        // first title alphabetically, so Cello, Alto, Bass plays Alto.
        for (String t : titles) device.addSong(folder.getRoot(), t, "By " + t, "Al", 1, 60000);
        a = device.start();
        prefs = AppUtils.getPreferences(a);
        ((RecyclerView) a.findViewById(R.id.rv_list_songs)).getChildAt(0).performClick();
        device.idle();
        device.deliver();
    }

    /** The titles in a list of the player, "*" after the playing one (accent colour). */
    private String rows(int listId) {
        RecyclerView list = a.findViewById(R.id.dragView).findViewById(listId);
        // A list measured and laid out 5,000 px tall has room to bind every row as a child, so
        // getChildCount covers the whole list.
        list.measure(0, View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 5000); // room for every row
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_title);
            // A title drawn in the accent colour gets "*", marking the playing song's row.
            rows.add(title.getText() + (title.getCurrentTextColor() == a.getColor(R.color.accent) ? "*" : ""));
        }
        return rows.toString();
    }

    /** Frames that move the panel; its drag helper takes two to settle. */
    private PanelState settle() {
        SlidingUpPanelLayout panel = a.findViewById(R.id.sliding_layout);
        device.idleFor(1000);
        // After the clock moves, two computeScroll calls let the drag helper settle, then the
        // looper is idled once more before the state is read.
        panel.computeScroll();
        panel.computeScroll();
        device.idle();
        return panel.getPanelState();
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons are
        // compared by resource.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void miniBarExpandsAndPagesFollowTheSong() throws Exception {
        playFirst("Cello", "Alto", "Bass");
        assertEquals("Alto", Device.text(a, R.id.playback_song_title));
        device.click(a, R.id.ll_playback_control);
        assertEquals(PanelState.EXPANDED, settle());
        // The play queue lists only the songs after Alto, the one playing, which the now-playing
        // title shows instead.
        assertEquals("[Bass, Cello]", rows(R.id.rv_play_queue));
        assertEquals("Alto", Device.text(a, R.id.tv_now_playing_title));

        device.click(a, R.id.btn_play_pause);
        assertEquals(R.drawable.ic_play, icon(R.id.iv_play_pause));

        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Page 2 of the pager holds the full Songs list, where the playing Alto is marked.
        assertEquals("[Alto*, Bass, Cello]", rows(R.id.rv_list_songs));

        device.click(a, R.id.btn_back);
        assertEquals(PanelState.COLLAPSED, settle());
    }

    @Test
    public void shuffleAndRepeatCycle() throws Exception {
        playFirst("Alto", "Bass", "Cello", "Drum", "Echo");
        device.click(a, R.id.btn_shuffle);
        assertEquals(R.drawable.ic_shuffle, icon(R.id.btn_shuffle));
        assertTrue(prefs.getBoolean("pref_shuffle", false));
        List<String> order = new ArrayList<>();
        for (int i : PlaybackState.playOrder) order.add(PlaybackState.queue.get(i).getTitle());
        // With shuffle on, the queue list shows titles in the order of the indices in playOrder.
        assertEquals(order.toString(), rows(R.id.rv_play_queue));
        device.click(a, R.id.btn_shuffle);
        assertEquals(R.drawable.ic_no_shuffle, icon(R.id.btn_shuffle));

        int[] icons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_non_repeat};
        // Each click moves repeat one step: all saves repeat_all true and repeat_one false, one
        // saves both true, off saves both false.
        for (int i = 0; i < 3; i++) { // off -> all -> one -> off
            device.click(a, R.id.btn_repeat);
            assertEquals(icons[i], icon(R.id.btn_repeat));
            // In the off round the default is true, so off must be saved as explicit false values;
            // a key left unwritten would fail.
            assertEquals(i < 2, prefs.getBoolean("pref_repeat_all", i == 2));
            assertEquals(i == 1, prefs.getBoolean("pref_repeat_one", i == 2));
            assertEquals(i == 1, PlaybackState.repeatOne);
        }
    }

    @Test
    public void fullBarButtons() throws Exception {
        // Favourite id 12 is stored first; Alto, the second song added, has id 2, so liking
        // appends 2 and unliking must remove only that entry, not the 2 inside 12.
        AppUtils.getPreferences(device.app).edit().putString("pref_list_favorites", "12,").apply();
        playFirst("Cello", "Alto");
        device.click(a, R.id.btn_like);
        assertEquals("12,2,", prefs.getString("pref_list_favorites", ""));
        assertEquals(R.drawable.ic_btn_like_enable, icon(R.id.btn_like));
        device.click(a, R.id.btn_like);
        assertEquals("12,", prefs.getString("pref_list_favorites", ""));
        assertEquals(R.drawable.ic_btn_like, icon(R.id.btn_like));

        AudioManager audio = a.getSystemService(AudioManager.class);
        // Volume starts at 5, so each button's single step, up to 6 and back to 5, is visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        device.click(a, R.id.btn_volume);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.btn_volume_up).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.findViewById(R.id.btn_volume_down).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));


        device.click(a, R.id.btn_add_to_playlist);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.et_playlist_name)).setText("Mix");
        dialog.findViewById(R.id.btn_create_playlist).performClick();
        // Mix is the only playlist, so it sits at index 0, and its one song is the playing Alto,
        // id 2.
        long mix = MediaQueries.getPlaylists(a).get(0).getId();
        assertEquals(2, MediaQueries.getPlaylistSongs(a, mix).get(0).getId());

        device.click(a, R.id.btn_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        // With activity checking on, an intent no activity resolves throws instead of being
        // recorded, so the equalizer button must fall back to its not-supported toast.
        shadowOf(device.app).checkActivities(true); // no equalizer activity
        device.click(a, R.id.btn_equalizer);
        assertEquals(a.getString(R.string.msg_not_support_default_equalizer),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsBackgroundAndBackAtRoot() {
        a = device.start();
        device.click(a, R.id.nav_setting);
        ((ViewGroup) a.findViewById(R.id.ll_colors)).getChildAt(2).performClick();
        // Picking the third colour paints the player background with the third value of
        // listColors.
        assertEquals(a.getResources().getIntArray(R.array.listColors)[2],
                ((ColorDrawable) a.findViewById(R.id.play_song_background).getBackground()).getColor());

        // The first back leaves settings without finishing; the second, at the root screen,
        // finishes the activity.
        a.onBackPressed();
        device.idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
