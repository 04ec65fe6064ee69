/*
 * Robolectric tests that drive the app through a Device helper. The first seeds two songs under a
 * temporary folder, starts the main screen and looks for their titles and artists among its texts.
 * The second runs the main screen through pause, stop, restart and stop right after start, then
 * checks that the application holds no bound service connection. The third denies every permission
 * Dexter asked for and follows the resulting dialog to the app's settings and back.
 */
package com.calvetix.musicplayer;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.activity.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsTheStoresSongsOnTheMainScreen() throws Exception {
        Device device = new Device();
        device.addSong(folder.getRoot(), "Morning Light", "Ann Blue", "Sun", 1, 60000);
        device.addSong(folder.getRoot(), "Night Drive", "Bob Stone", "Moon", 2, 60000);
        MainActivity activity = device.start();
        List<String> texts = Device.texts(activity);
        // The list itself is the failure message, so a miss shows every text that was found;
        // containsAll ignores order and any extra texts.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Morning Light", "Ann Blue",
                "Night Drive", "Bob Stone")));
    }

    @Test
    public void leavingTheMainScreenBeforeTheServiceConnectsStillReleasesIt() {
        Device device = new Device();
        device.start();
        // No device.idle() runs between start and these steps, and the second stop comes after
        // restart.
        device.mainScreen.pause().stop().restart().stop();
        // An empty list means that every service binding made by the screen was undone by the time
        // of the last stop.
        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void deniedStorageShowsTheDialogThatLeadsToTheSettings() {
        Device device = new Device();
        SplashActivity splash = device.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(device.dexter).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        // One PERMISSION_DENIED per requested permission, so the results line up with
        // request.requestedPermissions.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        device.dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Lets posted work run, so the denial has been handled before the latest dialog is read.
        device.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        device.ok(dialog);
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        // Dexter's own permission request came first
        if (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.intent.getAction())) {
            // Each call takes the next queued start, so this second call reaches the one after
            // Dexter's.
            settings = shadowOf(splash).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // coming back from the settings asks again
        shadowOf(splash).receiveResult(settings.intent, 0, null);
        device.idle();
        // The check is on the class name's ending only, so the test does not depend on the package
        // that this activity lives in.
        assertTrue(shadowOf(device.app).getNextStartedActivity().getComponent().getClassName()
                .endsWith("DexterActivity"));
    }
}
