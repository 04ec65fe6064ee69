/*
 * Turns a folder of audio files into media-store rows through Device, taking each length from
 * SoundCutter's header reading and falling back to AppConstants.DEFAULT_DURATION when that throws.
 * It then runs the full start from the splash screen to MainActivity, idles the main looper so
 * late results are drawn, and renders the decor view into a bitmap.
 */
package com.calvetix.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.ringdroid.SoundCutter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: fills the media store with the audio files of the folder -Dsongs=DIR, starts the app
 * from its splash screen, prints the main screen's texts and saves it to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        Device device = new Device();
        File dir = new File(System.getProperty("songs", "."));
        File[] files = dir.listFiles();
        // Sorting by path fixes the order of the loop, so store ids and the dateAdded counter
        // follow the file names.
        Arrays.sort(files);
        long added = 1;
        for (File file : files) {
            String name = file.getName();
            // Case-insensitive match with at least one character before the extension, so "Ann -
            // Alpha.MP3" passes and a bare ".mp3" does not.
            if (!name.matches("(?i).+\\.(mp3|wav|ogg|m4a|aac|flac)")) continue;
            name = name.substring(0, name.lastIndexOf('.'));
            // With dash > 0, "Ann - Alpha" gives artist "Ann" and title "Alpha"; a name without "
            // - ", or starting with it, keeps the whole name as the title.
            int dash = name.indexOf(" - ");
            String artist = dash > 0 ? name.substring(0, dash) : "Unknown";
            String title = dash > 0 ? name.substring(dash + 3) : name;
            long duration;
            try {
                // SoundCutter reads only .mp3 and .wav and throws for the other extensions, so
                // those take the fallback, which is multiplied by 1000 to turn seconds into
                // milliseconds.
                duration = SoundCutter.durationMs(file);
            } catch (Exception e) {
                duration = AppConstants.DEFAULT_DURATION * 1000L;
            }
            // The folder's name serves as every song's album.
            device.addFile(file, title, artist, dir.getName(), added++, (int) duration);
        }
        MainActivity activity = device.start();
        device.idle();
        for (String text : Device.texts(activity)) System.out.println(text);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }
}
