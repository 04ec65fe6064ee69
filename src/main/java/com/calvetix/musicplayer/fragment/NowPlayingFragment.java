/*
 * Stores the art, title and playing flag that the player pushes, so setSongInfo and setPlaying may
 * be called before the view exists or after it is gone. Each setter saves the value first and
 * touches the views only while artView is non-null. onViewCreated then replays the saved values,
 * or, if nothing was pushed yet, loads the current queue song's album art synchronously through
 * ImageLoader. onDestroyView nulls the view fields, so later pushes only update the saved state.
 */
package com.calvetix.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.model.Song;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nu.musicfm.ofline.R;

/**
 * Middle page of the player: the current song's art, turning while playing, and its title.
 * The pager may create this page after the player last pushed its info, so the last values are
 * kept and applied when the view is made; with none pushed yet they are read from PlaybackState.
 */
public class NowPlayingFragment extends Fragment {
    private ImageView artView;
    private TextView titleView;

    /**
     * Set by the first setSongInfo call, even one with null values; until then onViewCreated reads
     * the song from PlaybackState instead of the empty fields.
     */
    private boolean infoSet;
    private Bitmap art;
    private String title;
    /**
     * Read once when the fragment is constructed, so a page made before any setPlaying call starts
     * in the player's current state.
     */
    private boolean playing = PlaybackState.isPlaying;

    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now_playing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        artView = view.findViewById(R.id.iv_now_playing_art);
        titleView = view.findViewById(R.id.tv_now_playing_title);
        // The bounds check sends a position of -1, or any position past the end such as 0 on an
        // empty queue, to the else branch, which applies the null art and title and so shows the
        // disc placeholder.
        if (!infoSet && PlaybackState.currentPosition >= 0
                && PlaybackState.currentPosition < PlaybackState.queue.size()) {
            Song song = PlaybackState.queue.get(PlaybackState.currentPosition);
            // Blocks until the image is decoded; a null bitmap falls through to the placeholder in
            // setSongInfo.
            setSongInfo(ImageLoader.getInstance().loadImageSync(
                    MediaQueries.getAlbumArtUri(song.getAlbumId()).toString()), song.getTitle());
        } else {
            setSongInfo(art, title);
        }
        // Runs on every view creation because a newly inflated ImageView has no animation, even
        // when playback never stopped.
        setPlaying(playing);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these null, the setters keep storing values for the next view without touching a
        // detached one.
        artView = null;
        titleView = null;
    }

    /** A null art shows the disc placeholder. */
    public void setSongInfo(Bitmap art, String title) {
        this.art = art;
        this.title = title;
        infoSet = true;
        if (artView == null) {
            return;
        }
        if (art != null) {
            artView.setImageBitmap(art);
        } else {
            artView.setImageResource(R.drawable.panel_disc);
        }
        titleView.setText(title);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (artView == null) {
            return;
        }
        if (playing) {
            // A new animation is loaded on each call, so calling setPlaying(true) again restarts
            // the rotation from its start.
            artView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate1));
        } else {
            artView.clearAnimation();
        }
    }
}
