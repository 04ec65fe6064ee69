/*
 * Robolectric tests of the per-song menu in the Songs list, each picking one item by index. The
 * items are 0 play next, 1 add to queue, 2 add to playlist, 3 set as ringtone, 4 share, 5 details,
 * 6 rename, 7 delete and 8 cut ringtone. The @Before method adds four songs, turns Tune's file
 * into an MP3 and starts MainActivity. Helpers find a row, open its menu, fill in and confirm
 * dialogs, and reduce song lists to initials. Results are checked through the statically imported
 * MediaQueries and PlaybackState members.
 */
package com.calvetix.musicplayer;

import android.app.*;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackController;
import com.calvetix.ringdroid.RingdroidEditActivity;
import com.calvetix.ringdroid.SoundCutterTest;
import com.nu.musicfm.ofline.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import static com.calvetix.musicplayer.data.MediaQueries.*;
import static com.calvetix.musicplayer.data.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Device device = new Device();
    /**
     * Song ids in title order: Alpha, Beta, Gamma, Tune.
     */
    private final long[] ids = new long[4];
    private File dir;
    private MainActivity a;
    /**
     * Container that row() searches for the Songs list; a test can point it at the player panel to
     * use the list inside it.
     */
    private int list = R.id.content_layout;

    /** The Songs list: Alpha, Beta, Gamma and Tune, a real MP3 of 200 frames. */
    @Before
    public void start() throws Exception {
        dir = folder.getRoot();
        String[] titles = {"Alpha", "Beta", "Gamma", "Tune"};
        for (int i = 0; i < 4; i++) {
            ids[i] = device.addSong(dir, titles[i], titles[i] + " Singer", titles[i] + " Album", i, 60000);
        }
        // Overwrites Tune's file with 200 generated MP3 frames, so the cutter and ringtone tests
        // have frames to read.
        Files.write(new File(dir, "Tune.mp3").toPath(), SoundCutterTest.mp3(200, -1));
        a = device.start();
    }

    private View row(int row) {
        RecyclerView songs = a.findViewById(list).findViewById(R.id.rv_list_songs);
        // The row must already be bound; findViewHolderForAdapterPosition returns null for a row
        // that is not laid out.
        return songs.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Picks the item of the row's menu; returns the dialog shown last. */
    private Dialog menu(int row, int item) {
        row(row).findViewById(R.id.btn_menu).performClick();
        device.idle();
        return device.pick(item);
    }

    /** Enters the text in the playlist picker or a text dialog, and confirms. */
    private void type(Dialog dialog, String text) {
        // The playlist picker is told apart by its create button: there the name goes into
        // et_playlist_name and create is clicked, while any other dialog holds its EditText as the
        // first child of its custom frame and is confirmed with ok.
        View create = dialog.findViewById(R.id.btn_create_playlist);
        ((EditText) (create != null ? dialog.findViewById(R.id.et_playlist_name)
                : ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0))).setText(text);
        if (create != null) create.performClick();
        else device.ok(dialog);
        device.idle();
    }

    private static String titles(List<Song> songs) {
        String initials = "";
        // Joins first letters, so Alpha, Tune, Beta, Gamma gives ATBG.
        for (Song song : songs) initials += song.getTitle().charAt(0);
        return initials;
    }

    private String playlist(String name) {
        return titles(getPlaylistSongs(a, getPlaylistIdByName(a, name)));
    }

    /** The default ringtone is the file's store row, marked as a ringtone. */
    private void assertRingtone(String path) {
        Cursor row = a.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(a,
                RingtoneManager.TYPE_RINGTONE), new String[]{"_data"}, "is_ringtone", null, null);
        assertTrue(row.moveToFirst());
        assertEquals(path, row.getString(0));
    }

    private void playFirst() {
        row(0).performClick();
        device.deliver();
    }

    @Test
    public void playNextPlaysItAfterTheCurrentSong() {
        playFirst();
        // Tune goes straight after the playing Alpha, ahead of Beta and Gamma, and next plays it.
        menu(3, 0);
        assertEquals("ATBG", titles(queue));
        PlaybackController.next(a);
        device.deliver();
        assertEquals(ids[3], currentSongId);
    }

    @Test
    public void playNextFromThePlayersList() {
        playFirst();
        list = R.id.dragView;
        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
        device.idle();
        // Page 2 of the player shows its own Songs list, so row 2 there is Gamma, which lands
        // right after Alpha.
        menu(2, 0);
        assertEquals("AGBT", titles(queue));
    }

    @Test
    public void addToQueueAppendsTheSongOnce() {
        // With nothing playing, Beta and Gamma are appended; the second Gamma is not added again.
        menu(1, 1);
        menu(2, 1);
        menu(2, 1);
        assertEquals("BG", titles(queue));
    }

    @Test
    public void addToPlaylistNewPickedOrOverwritten() {
        // Row 0 creates Mix; row 1 then picks Mix from the list, and the playlist reads Beta,
        // Alpha.
        type(menu(0, 2), "Mix");
        ((ListView) menu(1, 2).findViewById(R.id.lv_playlists)).performItemClick(null, 0, 0);
        assertEquals("BA", playlist("Mix"));
        // MIX differs from Mix only in case; confirming the dialog that follows leaves it holding
        // only Gamma.
        type(menu(2, 2), "MIX");
        device.ok(ShadowDialog.getLatestDialog());
        assertEquals("G", playlist("MIX"));
    }

    private void canWrite(int mode) {
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForTheGrantFirst() {
        canWrite(AppOpsManager.MODE_ERRORED);
        // With the write-settings app-op refused, confirming set-as-ringtone for Tune first opens
        // the system screen for that grant; peek leaves the intent so its result can be delivered
        // back.
        device.ok(menu(3, 3));
        Intent settings = shadowOf(a).peekNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Once allowed, a RESULT_OK from that screen completes the job and Tune becomes the
        // default ringtone.
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertRingtone(dir + "/Tune.mp3");
    }

    @Test
    public void shareSendsTheFile() throws Exception {
        menu(0, 4);
        // The chooser wraps the send intent in EXTRA_INTENT, and the stream in its EXTRA_STREAM
        // reads Alpha as its first token.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alpha", new Scanner(a.getContentResolver()
                .openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))).next());
    }

    @Test
    public void detailsShowArtistAlbumAndPath() {
        // Details for the Beta row give artist, album and file path on three lines.
        assertEquals("Artist: Beta Singer\nAlbum: Beta Album\nPath: " + dir + "/Beta.mp3",
                ((TextView) menu(1, 5).findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void renameRenamesTheFileAndTheRows() {
        // Renaming changes the stored title and the file name on disk, and the new title shows on
        // screen.
        type(menu(1, 6), "Bravo");
        Song stored = getSong(a, ids[1]);
        assertEquals("Bravo", stored.getTitle());
        assertEquals(dir + "/Bravo.mp3", stored.getPath());
        assertTrue(new File(stored.getPath()).exists());
        assertTrue(Device.texts(a).contains("Bravo"));
    }

    @Test
    public void deleteRemovesFileAndRowsButNotThePlayingSong() {
        playFirst();
        // Alpha is playing, so deleting it is refused with a toast; deleting Beta after confirming
        // removes its file and store row and drops it from the queue, leaving A, G, T.
        menu(0, 7);
        assertEquals(a.getString(R.string.msg_delete_playing_song), getTextOfLatestToast());
        device.ok(menu(1, 7));
        assertFalse(new File(dir, "Beta.mp3").exists());
        assertNull(getSong(a, ids[1]));
        assertEquals("AGT", titles(queue));
    }

    @Test
    public void cutRingtoneSavesTheSpanAsARingtone() {
        menu(3, 8);
        Intent edit = shadowOf(a).getNextStartedActivity();
        // The edit intent from the menu is handed to a newly built cutter activity, set up as if
        // launched by it.
        Activity cutter = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
        ((SeekBar) cutter.findViewById(R.id.seek_start)).setProgress(1000);
        ((SeekBar) cutter.findViewById(R.id.seek_end)).setProgress(2000);
        // The seek bars are in milliseconds here, marking 1 s to 2 s.
        cutter.findViewById(R.id.button_save).performClick();
        // Saving asks for a name and then shows one more dialog, which is confirmed too.
        type(ShadowDialog.getLatestDialog(), "Ring");
        device.ok(ShadowDialog.getLatestDialog());
        // the 38 frames that start from 1 s (frame 39) to before 2 s
        File ring = new File(dir, "Ring.mp3");
        assertEquals(38 * 417, ring.length());
        assertRingtone(ring.getPath());
    }
}
