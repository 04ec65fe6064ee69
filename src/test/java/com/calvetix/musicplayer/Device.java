package com.calvetix.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.activity.SplashActivity;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.store.MediaStoreProvider;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the launcher and the tests: the media store stand-in with songs, the
 * permission grants, and the activities and the service that the app starts, built as Android would.
 */
public class Device {
    /**
     * The permissions that start() grants.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<PlaybackService> service;
    public ActivityController<MainActivity> mainScreen;
    /** Dexter's permission activity, which the splash screen starts. */
    public Activity dexter;
    private int startId;

    /** A fresh store and playback state; background tasks run at once, their results on idle. */
    public Device() {
        // Registers the store's provider under the "media" authority, the one MediaStore URIs use,
        // so the app's queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // AsyncTask bodies run at once on the calling thread, which keeps the order of work the
        // same in every run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PlaybackState and the service's fields are static and outlive a Device, so each new one
        // resets them to the values the app starts with.
        PlaybackState.queue.clear();
        PlaybackState.playOrder.clear();
        PlaybackState.currentPosition = -1;
        PlaybackState.currentSongId = -1;
        PlaybackState.listId = 0;
        PlaybackState.listType = 0;
        PlaybackState.paused = PlaybackState.isPlaying = PlaybackState.restored = false;
        PlaybackState.shuffle = PlaybackState.repeatOne = PlaybackState.repeatAll = false;
        // Cleared so that no code posts to a handler left over from an earlier activity or
        // service.
        MainActivity.mainHandler = null;
        PlaybackService.handler = null;
        PlaybackService.isReady = PlaybackService.isBusy = false;
    }

    /** Writes a small file for the song, adds its row to the store and its length to MediaPlayer. */
    public long addSong(File dir, String title, String artist, String album, long dateAdded,
                        int durationMs) throws IOException {
        File file = new File(dir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds only the title's bytes; the length MediaPlayer reports comes from the
            // media info registered in addFile.
            out.write(title.getBytes());
        }
        return addFile(file, title, artist, album, dateAdded, durationMs);
    }

    public long addFile(File file, String title, String artist, String album, long dateAdded,
                        int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // Ids are derived from the name, between 1 and 1000, so songs with the same album name
        // share an album id.
        values.put(MediaStore.Audio.Media.ALBUM_ID, Math.abs(album.hashCode()) % 1000 + 1);
        values.put(MediaStore.Audio.Media.ARTIST_ID, Math.abs(artist.hashCode()) % 1000 + 1);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Robolectric's MediaPlayer gets this path's length from here, not from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The store's row id is the last segment of the inserted URI.
        return Long.parseLong(uri.getLastPathSegment());
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app from its launcher icon, as a user does, with the given permissions granted. */
    public SplashActivity launch(String... granted) {
        // Permissions that are not listed stay denied.
        shadowOf(app).grantPermissions(granted);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Dexter's activity is built from the intent the splash started, as Android would build
        // it.
        Intent dexter = shadowOf(app).getNextStartedActivity();
        this.dexter = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        idle();
        return splash;
    }

    /** Runs the start through the splash screen to the main screen, with every permission. */
    public MainActivity start() {
        SplashActivity splash = launch(PERMISSIONS);
        // Advances the main looper 400 ms, after which the next started activity is taken as the
        // main screen.
        idleFor(400);
        Intent main = shadowOf(splash).getNextStartedActivity();
        deliver();
        // the service that MainActivity binds exists before it starts
        if (service == null) create(new Intent(app, PlaybackService.class));
        mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
        deliver();
        return mainScreen.get();
    }

    /** Hands the service every intent the app started it with, creating it on the first. */
    public void deliver() {
        idle();
        Intent intent;
        // Robolectric only records started services; this loop hands each intent to the service in
        // order, with start ids 1, 2, 3 and so on.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) create(intent);
            service.get().onStartCommand(intent, 0, ++startId);
        }
        // Runs what the service posted while handling its intents.
        idle();
    }

    private void create(Intent intent) {
        service = Robolectric.buildService(PlaybackService.class, intent).create();
        // Without this, the app's bindService would reach nothing; it now gets this same service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(intent));
    }

    /** Clicks the activity's view and hands the service what the click started. */
    public void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the item of the latest dialog's list; returns the dialog shown then. */
    public Dialog pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts that the activity shows, in the order of its views. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
