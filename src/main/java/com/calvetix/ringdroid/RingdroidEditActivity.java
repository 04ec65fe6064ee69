/*
 * Lets the user choose a start and end time in a song file with two millisecond seek bars, preview
 * that span, and write it out as a new file registered in the media store as a ringtone. onCreate
 * measures the song with SoundCutter first and finishes at once if it cannot. After that, at most
 * one MediaPlayer exists at a time: play creates it, and stopPlayer releases it and cancels the
 * timed stop. Saving goes through checkRange, a name dialog, SoundCutter.cut and a media store
 * insert, and ends by offering to make the result the default ringtone.
 */
package com.calvetix.ringdroid;

import android.content.ContentValues;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.DialogHelper;
import com.calvetix.musicplayer.data.ToastUtils;
import com.nu.musicfm.ofline.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Cuts a ringtone out of an MP3 or WAV song (the "file_name" extra): the user picks a start and an
 * end, can play that part, and saves it beside the song as a new ringtone.
 */
public class RingdroidEditActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    private final Runnable stopPlaying = new Runnable() {
        @Override
        public void run() {
            stopPlayer();
        }
    };
    private String path;
    private SeekBar seekStart, seekEnd;
    private TextView textStart, textEnd;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("file_name");
        long duration;
        try {
            duration = SoundCutter.durationMs(new File(path));
        } catch (IOException e) {
            ToastUtils.show(this, R.string.ringdroid_msg_unsupported, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        setContentView(R.layout.activity_ringdroid_edit);
        ((TextView) findViewById(R.id.text_name)).setText(new File(path).getName());
        ((TextView) findViewById(R.id.text_length)).setText(
                getString(R.string.ringdroid_length, AppUtils.formatDuration(duration)));
        textStart = findViewById(R.id.text_start);
        textEnd = findViewById(R.id.text_end);
        seekStart = findViewById(R.id.seek_start);
        seekEnd = findViewById(R.id.seek_end);
        // The seek bars count milliseconds: the whole song is selected at first.
        seekStart.setMax((int) duration);
        seekEnd.setMax((int) duration);
        seekEnd.setProgress((int) duration);
        // One listener serves both bars and only redraws the two time labels. Whether start comes
        // before end is checked later, on play and on save.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekStart.setOnSeekBarChangeListener(listener);
        seekEnd.setOnSeekBarChangeListener(listener);
        showTimes();
        findViewById(R.id.button_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or reversed range stops here, before the name dialog opens.
                if (!checkRange()) return;
                DialogHelper.showEditDialog(RingdroidEditActivity.this,
                        getString(R.string.ringdroid_save_title),
                        getString(R.string.msg_song_title_empty), new DialogHelper.InputCallback() {
                            @Override
                            public void onInput(String text) {
                                save(text);
                            }
                        });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen releases the preview player and drops its pending stop, so no preview
        // keeps playing after the activity pauses.
        stopPlayer();
    }

    private void showTimes() {
        textStart.setText(getString(R.string.ringdroid_start,
                AppUtils.formatDuration(seekStart.getProgress())));
        textEnd.setText(getString(R.string.ringdroid_end,
                AppUtils.formatDuration(seekEnd.getProgress())));
    }

    private boolean checkRange() {
        // start must be strictly before end, so equal values count as a bad range.
        if (seekStart.getProgress() < seekEnd.getProgress()) return true;
        ToastUtils.show(this, R.string.ringdroid_msg_bad_range, Toast.LENGTH_SHORT);
        return false;
    }

    /** Plays from the start and stops when the time between start and end has passed. */
    private void play() {
        // Releasing any earlier player first keeps a single preview playing and cancels its
        // scheduled stop.
        stopPlayer();
        if (!checkRange()) return;
        int start = seekStart.getProgress();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            // stopPlayer releases the half-set-up player and clears the field, so the next play
            // starts from null.
            stopPlayer();
            ToastUtils.show(this, R.string.ringdroid_msg_play_failed, Toast.LENGTH_SHORT);
            return;
        }
        player.seekTo(start);
        player.start();
        // The stop fires after end minus start milliseconds of real time. For example, start 5000
        // and end 35000 stop playback 30000 ms after it begins.
        handler.postDelayed(stopPlaying, seekEnd.getProgress() - start);
    }

    private void stopPlayer() {
        handler.removeCallbacks(stopPlaying);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Writes the selection beside the song as name + the song's extension, a new ringtone. */
    private void save(final String name) {
        File source = new File(path);
        // The extension is everything from the last dot of the song path, so song /music/a.mp3 and
        // name ring give /music/ring.mp3.
        File out = new File(source.getParentFile(), name + path.substring(path.lastIndexOf('.')));
        // An existing file is never overwritten: the user is told, and nothing is written.
        if (out.exists()) {
            ToastUtils.show(this, R.string.ringdroid_msg_file_exists, Toast.LENGTH_SHORT);
            return;
        }
        long duration;
        try {
            SoundCutter.cut(source, out, seekStart.getProgress(), seekEnd.getProgress());
            duration = SoundCutter.durationMs(out);
        } catch (IOException e) {
            // A failed cut or measurement may leave a partial file, so it is deleted before the
            // failure is reported.
            out.delete();
            ToastUtils.show(this, R.string.ringdroid_msg_save_failed, Toast.LENGTH_SHORT);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getPath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                out.getName().toLowerCase(Locale.US).endsWith(".mp3") ? "audio/mpeg" : "audio/wav");
        values.put(MediaStore.MediaColumns.SIZE, out.length());
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // DATE_ADDED is in seconds, hence the division of the millisecond clock by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        DialogHelper.showConfirmDialog(this, getString(R.string.ringdroid_saved_title),
                getString(R.string.ringdroid_msg_make_default, name), new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The default ringtone changes only if the user confirms. The file stays
                        // registered as a ringtone either way.
                        RingtoneManager.setActualDefaultRingtoneUri(RingdroidEditActivity.this,
                                RingtoneManager.TYPE_RINGTONE, uri);
                        ToastUtils.show(RingdroidEditActivity.this,
                                getString(R.string.msg_set_ringtone_success, name), Toast.LENGTH_SHORT);
                    }
                });
    }
}
