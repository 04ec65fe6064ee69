/*
 * Robolectric tests of the main screen's library tabs, search, playlist dialogs, playing from
 * lists and the background settings. Each test fills the store through its own Device, starts the
 * app with every permission, then drives it through the helpers: tab moves the home pager and
 * finds the page fragment by its pager tag, menu fires toolbar items, touch sends raw press and
 * release events, and pick, ok and type answer dialogs. The main looper is idled after each action
 * so posted work lands before the asserts, and device.deliver is also needed where an action
 * starts the playback service.
 */
package com.calvetix.musicplayer;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.data.*;
import com.nu.musicfm.ofline.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static com.calvetix.musicplayer.data.MediaQueries.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryListsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly reset Device and
     * playback state.
     */
    private final Device device = new Device();
    private MainActivity a;
    /**
     * The long-press timeout plus 100 ms, so that holding for LONG in touch passes the long-press
     * threshold.
     */
    private static final int LONG = ViewConfiguration.getLongPressTimeout() + 100;

    /** Alpha by Ann on Sun (added 1), Beta by Bob on Moon (added 2); returns Beta's id. */
    private long songs() throws Exception {
        // dateAdded 1 and 2 give these songs a time order; the id returned comes from the row the
        // store inserts.
        device.addSong(folder.getRoot(), "Alpha", "Ann", "Sun", 1, 60000);
        return device.addSong(folder.getRoot(), "Beta", "Bob", "Moon", 2, 60000);
    }

    private View content() {
        return a.findViewById(R.id.content_layout);
    }

    /** Shows the home tab and returns its view. */
    private View tab(int i) {
        ((ViewPager) content().findViewById(R.id.home_pager)).setCurrentItem(i);
        device.idle();
        // The tag follows the "android:switcher:<pager id>:<index>" form that FragmentPagerAdapter
        // gives its pages, so the page is only found once setCurrentItem and idle have created it.
        return a.getSupportFragmentManager().findFragmentById(R.id.content_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.home_pager + ":" + i).getView();
    }

    private RecyclerView rows(int tab) {
        return tab(tab).findViewById(R.id.recycler_view);
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring, so "Trip" is also found inside
        // "Road Trip".
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private void menu(int item) {
        ((Toolbar) content().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        device.idle();
    }

    /** Holds the first row for holdMs: 0 taps, LONG long-presses. */
    private void touch(RecyclerView rows, int holdMs) {
        View row = rows.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // getX and getY are relative to the RecyclerView, so the point lies 5 px inside the first
        // row in the coordinates the list dispatches in.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        // Advancing the clock lets the long-press callback posted at ACTION_DOWN run before the
        // release; with 0 the release comes first and counts as a tap.
        device.idleFor(holdMs);
        // Both events share down time t, so they form one gesture.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
        device.idle();
    }

    private void type(Dialog dialog, String text) {
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(text);
        device.ok(dialog);
    }

    private String order(RecyclerView songs) {
        String initials = "";
        // This needs at least three laid-out rows, because getChildAt returns null past the last
        // one.
        for (int i = 0; i < 3; i++) initials += ((TextView) songs.getChildAt(i).findViewById(R.id.text_title)).getText().charAt(0);
        return initials;
    }

    @Test
    public void songsTabSortsAndSwitchesListAndGrid() throws Exception {
        songs();
        device.addSong(folder.getRoot(), "gamma", "Cy", "Sun", 0, 60000);
        a = device.start();
        RecyclerView list = tab(0).findViewById(R.id.rv_list_songs);
        // Alpha, Beta, gamma come out as "ABg"; Z to A reverses this to "gBA", and newest first by
        // dateAdded (2, 1, 0) gives "BAg".
        assertEquals("ABg", order(list));
        menu(R.id.menu_sort_by_za);
        assertEquals("gBA", order(list));
        menu(R.id.menu_sort_order_time_desc);
        assertEquals("BAg", order(list));
        menu(R.id.menu_view_list);
        assertEquals(LinearLayoutManager.class, list.getLayoutManager().getClass());
        // kept at the next start
        a = device.start();
        list = tab(0).findViewById(R.id.rv_list_songs);
        assertTrue(list.getChildAt(0) instanceof LinearLayout);
        menu(R.id.menu_view_grid);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void searchFindsByPartOfTitleOrArtistInAnyCase() throws Exception {
        songs();
        a = device.start();
        menu(R.id.action_search);
        EditText text = content().findViewById(R.id.edit_search);
        View results = content().findViewById(R.id.rv_search_results);
        // "LPH" matches Alpha's title regardless of case, and "bob" matches Beta's artist.
        text.setText("LPH");
        device.idle();
        assertTrue(shows(results, "Alpha"));
        assertFalse(shows(results, "Beta"));
        text.setText("bob");
        device.idle();
        assertTrue(shows(results, "Beta"));
    }

    @Test
    public void playlistsListOpenAndPlayRenameDelete() throws Exception {
        long beta = songs();
        addSongToPlaylist(device.app, "Road", beta);
        a = device.start();
        RecyclerView rows = rows(1);
        touch(rows, LONG);
        // Item 3 of the long-press menu is the one expected to open the name dialog, item 0 to
        // play and item 4 to ask before deleting.
        type(device.pick(3), "Trip");
        assertTrue(shows(rows, "Trip"));
        assertEquals("Trip", getPlaylists(a).get(0).getName());
        touch(rows, 0);
        assertTrue(shows(content(), "Beta"));
        assertFalse(shows(content(), "Alpha"));
        a.onBackPressed();
        device.idle();
        // The list is fetched again after coming back from the playlist's songs.
        rows = rows(1);
        touch(rows, LONG);
        device.pick(0);
        // The play request only reaches PlaybackState once the service gets its intents, and the
        // queue then holds just the playlist's one song.
        device.deliver();
        assertEquals(1, PlaybackState.queue.size());
        assertEquals(beta, PlaybackState.currentSongId);
        touch(rows, LONG);
        device.ok(device.pick(4));
        assertTrue(getPlaylists(a).isEmpty());
        assertFalse(shows(rows, "Trip"));
    }

    @Test
    public void aPlaylistMadeFromASongsMenuShowsWithItsCountWhenTheTabIsShownNext() throws Exception {
        songs();
        a = device.start();
        ((RecyclerView) tab(0).findViewById(R.id.rv_list_songs)).getChildAt(0).findViewById(R.id.btn_menu).performClick();
        device.idle();
        // Item 2 of the song's menu is expected to open the new-playlist dialog.
        Dialog picker = device.pick(2);
        ((EditText) picker.findViewById(R.id.et_playlist_name)).setText("Road Trip");
        picker.findViewById(R.id.btn_create_playlist).performClick();
        RecyclerView rows = rows(1);
        assertTrue(shows(rows, "Road Trip"));
        assertTrue(shows(rows, "1 song"));
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void shuffleAllPlaysASongOfTheListShownWithShuffleOnAndNothingWhenItIsEmpty() throws Exception {
        songs();
        a = device.start();
        // Tab 5, the history, is empty at this point, so shuffle must start nothing; on the songs
        // tab it queues both songs.
        tab(5);
        menu(R.id.action_shuffle_all);
        device.deliver();
        assertFalse(PlaybackState.isPlaying);
        tab(0);
        menu(R.id.action_shuffle_all);
        device.deliver();
        assertTrue(PlaybackState.shuffle && PlaybackState.isPlaying);
        assertEquals(2, PlaybackState.queue.size());
        assertTrue(PlaybackState.queue.contains(getSong(a, PlaybackState.currentSongId)));
    }

    @Test
    public void emptyNameRefusedAndRenameDeleteFailWhenStoreChangesNothing() throws Exception {
        addSongToPlaylist(device.app, "Road", songs());
        a = device.start();
        RecyclerView rows = rows(1);
        touch(rows, LONG);
        Dialog edit = device.pick(3);
        // A blank name must be refused with a toast while the dialog stays open.
        type(edit, " ");
        assertEquals(a.getString(R.string.msg_song_title_empty), getTextOfLatestToast());
        assertTrue(edit.isShowing());
        // With every playlist row gone from the store, the rename and the delete change no rows
        // and must report failure, and the row still shows.
        a.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null);
        type(edit, "Trip");
        assertEquals(a.getString(R.string.msg_rename_playlist_failed), getTextOfLatestToast());
        touch(rows, LONG);
        device.ok(device.pick(4));
        assertEquals(a.getString(R.string.msg_delete_playlist_failed), getTextOfLatestToast());
        assertTrue(shows(rows, "Road"));
    }

    @Test
    public void albumsAndArtistsListAndOpenTheirSongs() throws Exception {
        songs();
        a = device.start();
        assertTrue(shows(rows(2), "Sun"));
        // The first row on the albums tab must open Beta and not Alpha, and the first on the
        // artists tab Alpha and not Beta.
        touch(rows(2), 0);
        assertTrue(shows(content(), "Beta"));
        assertFalse(shows(content(), "Alpha"));
        a.onBackPressed();
        device.idle();
        assertTrue(shows(rows(3), "Bob"));
        touch(rows(3), 0);
        assertTrue(shows(content(), "Alpha"));
        assertFalse(shows(content(), "Beta"));
    }

    @Test
    public void favouritesAndHistoryShowLikedAndPlayedAndHistoryClears() throws Exception {
        songs();
        a = device.start();
        ((RecyclerView) tab(0).findViewById(R.id.rv_list_songs)).getChildAt(0).performClick();
        device.idle();
        device.deliver();
        a.findViewById(R.id.btn_like).performClick();
        for (int tab = 4; tab <= 5; tab++) {
            assertTrue(shows(tab(tab), "Alpha"));
            assertFalse(shows(tab(tab), "Beta"));
        }
        menu(R.id.action_delete);
        // Confirming the history's delete empties it, so the shuffle afterwards leaves the queue
        // empty.
        device.ok(ShadowDialog.getLatestDialog());
        assertFalse(shows(tab(5), "Alpha"));
        menu(R.id.action_shuffle_all);
        device.deliver();
        assertTrue(PlaybackState.queue.isEmpty());
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aWallpaperAPhotoAndAColourEachChangeTheBackground() throws Exception {
        a = device.start();
        a.findViewById(R.id.nav_setting).performClick();
        device.idle();
        View settings = content();
        ImageView background = a.findViewById(R.id.app_background);
        ((RecyclerView) settings.findViewById(R.id.rv_wallpapers)).getChildAt(1).performClick();
        // The second wallpaper in the list is stored under its drawable id.
        assertEquals(R.drawable.wallpaper_2, AppUtils.getPreferences(a).getInt("pref_wallpaper", 0));
        Bitmap wallpaper = shown(background);
        assertNotNull(wallpaper);
        File photo = folder.newFile("photo.png");
        // A 4 by 3 PNG written with ImageIO serves as the photo returned to the pick request.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo);
        settings.findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(AppUtils.getWallpaperBitmap(a));
        assertNotNull(shown(background));
        // The photo's bitmap must replace the wallpaper's, so a different object is shown.
        assertNotSame(wallpaper, shown(background));
        // the colour hides the picture
        ((ViewGroup) settings.findViewById(R.id.ll_colors)).getChildAt(2).performClick();
        // Picking a colour clears the image and sets the solid background colour.
        assertNull(shown(background));
        assertEquals(0xFF004D40, ((ColorDrawable) background.getBackground()).getColor());
    }
}
