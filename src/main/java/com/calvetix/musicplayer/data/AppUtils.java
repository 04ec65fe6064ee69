/*
 * Static helpers called from the screens, with no mutable state of their own. Some start other
 * apps through intents (store pages, email, sharing), catching ActivityNotFoundException where a
 * fallback exists. Some convert between playback milliseconds, display text and the 0 to 100 seek
 * bar. The rest write to the media store by the song's _ID and return how many rows changed.
 */
package com.calvetix.musicplayer.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.calvetix.musicplayer.model.Song;
import com.nu.musicfm.ofline.R;

import java.io.File;
import java.util.Locale;

public class AppUtils {
    /** The photo chosen in the settings as wallpaper, in the app's files folder. */
    public static final String WALLPAPER_FILE = "wallpaper.png";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The photo that the settings saved as wallpaper, or null. */
    public static Bitmap getWallpaperBitmap(Context context) {
        File file = new File(context.getFilesDir(), WALLPAPER_FILE);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void rateApp(Activity activity, String packageName) {
        openMarket(activity, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void openMoreApps(Context context) {
        // The publisher name is encoded so spaces and other reserved characters stay inside the
        // pub: query.
        String publisher = Uri.encode(context.getString(R.string.publisher_name));
        openMarket(context, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    /**
     * Tries the store app's market uri first and falls back to the web page when no app handles
     * it.
     */
    private static void openMarket(Context context, String marketUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }

    public static void sendFeedback(Activity activity, String subject, String email) {
        // ACTION_SENDTO with a mailto uri lets only email apps answer; when none is installed a
        // toast says so instead of crashing.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(activity, R.string.msg_no_email_app, Toast.LENGTH_SHORT);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Sends the audio file through the app's file provider, as newer systems refuse file uris. */
    public static void shareFile(Activity activity, String path) {
        // The authority, package name plus .fileprovider, must match the provider declared for
        // this app and the file must lie in its configured paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content uri, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /** "3:07" under an hour, "1:02:03" from an hour on. */
    public static String formatDuration(long ms) {
        // Fractions of a second are dropped: 185999 ms gives 185 s, shown as 3:05; 3723000 ms
        // gives 3723 s, shown as 1:02:03.
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                    seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The seek bar's position, 0 to 100, for a time in a song of the given length. */
    public static int getProgressPercentage(long current, long total) {
        // A zero or negative total would divide by zero, so it yields 0.
        if (total <= 0) return 0;
        // Worked in long and clamped: 30000 of 120000 ms gives 25, and a time past the end still
        // gives 100.
        return (int) Math.min(100, Math.max(0, current * 100 / total));
    }

    /** The time in ms for a seek bar position, 0 to 100, in a song of the given length. */
    public static int progressToTime(int percent, int total) {
        // The long cast keeps percent times total from overflowing int for long songs: 25 of
        // 120000 ms gives 30000.
        return (int) ((long) percent * total / 100);
    }

    public static int deleteFromMediaStore(Context context, long id) {
        // Returns the number of rows deleted, 0 when no row has that id.
        return context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    /** Writes the song's title and path back to its media store row. */
    public static int updateMediaStore(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        // Only the row whose _ID equals the song's id changes; the result is the row count, 0 when
        // none matched.
        return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
    }

    /** Marks the song as a ringtone in the media store and makes it the default ringtone. */
    public static void setRingtone(Activity activity, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        // The row is flagged first, then its content uri, built from the same id, becomes the
        // default ringtone.
        activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtils.show(activity, activity.getString(R.string.msg_set_ringtone_success, song.getTitle()),
                Toast.LENGTH_SHORT);
    }
}
