/*
 * Drives the music player's sliding panel: a collapsed mini bar with title, artist, thumbnail and
 * play controls, and an expanded screen with a three-page pager, a seek bar, and shuffle, repeat,
 * favourite, volume, equalizer, playlist and share buttons. Playback state is read from and
 * written to the static fields of PlaybackState. Commands go out through PlaybackController,
 * intents and messages to PlaybackService.handler, and shuffle, repeat and favourites are
 * persisted in shared preferences. The host calls updateSongInfo, refreshPlayback, updateProgress,
 * onPanelSlide and setPanelState to keep the views in step. View fields are only bound after
 * onViewCreated, and prefs is only set in onCreate, so those public methods must not run before
 * the view exists.
 */
package com.calvetix.musicplayer.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.service.PlaybackController;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.AppLog;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.DialogHelper;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.data.ToastUtils;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.receiver.MusicWidgetProvider;
import com.calvetix.musicplayer.service.PlaybackService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nu.musicfm.ofline.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Both the collapsed and the expanded layouts live in one view and are cross-faded by alpha. The
 * fragment listens for its own clicks, for seek bar drags, and for results from the playlist
 * picker dialog.
 */
public class PlaySongFragment extends Fragment
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        PlaylistPickerDialog.PlaylistPickerListener {
    /**
     * Page positions are used twice: by PlayPagerAdapter.getItem and in the tags that the page
     * lookups build. Both must change together, and PAGE_COUNT must cover every case in getItem.
     */
    public static final int PAGE_QUEUE = 0;
    public static final int PAGE_NOW_PLAYING = 1;
    public static final int PAGE_PLAYBACK = 2;
    public static final int PAGE_COUNT = 3;

    /**
     * Argument key read back in onCreate; it only sets the starting panel state.
     */
    public static final String KEY_PANEL_EXPANDED = "panelExpanded";

    /**
     * All view references are assigned in initViews and stay null until onViewCreated has run.
     */
    private ImageView backgroundImage, playPauseButton, shuffleButton, repeatButton, likeButton,
            playbackPlayPauseButton, playbackThumbnail;
    private View songBackground, playSongLayout, playbackControlsLayout;

    private TextView songTitle, songArtist;
    private TextView playbackSongTitle, playbackSongArtist;
    private Animation rotateAnimation;
    private SeekBar durationSeekBar;
    private TextView currentDurationText, totalDurationText;

    /**
     * Taken from the arguments in onCreate and read only once, in initViews; later panel changes
     * come through setPanelState and onPanelSlide.
     */
    private boolean panelExpanded = false;
    /**
     * The last total length passed to updateProgress, used to turn seek bar positions back into a
     * time; it stays 0 until the first update.
     */
    private long totalDuration = 0;

    private SharedPreferences prefs;

    /**
     * With no arguments, panelExpanded stays false and the expanded layout starts fully
     * transparent.
     */
    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    public static PlaySongFragment newInstance(boolean expanded) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_PANEL_EXPANDED, expanded);
        PlaySongFragment fragment = new PlaySongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the no-argument newInstance was used, so the default false is
        // kept.
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean(KEY_PANEL_EXPANDED);
        }
        // prefs has to be set here because initViews reads it through applyWallpaper and
        // updateLikeIcon, and onCreate always runs before onViewCreated.
        prefs = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Binds the views and listeners first, then fills them in. applyWallpaper, updateSongInfo and
     * updateLikeIcon all write to the fields bound above, so they have to come last.
     */
    private void initViews(View view) {
        backgroundImage = view.findViewById(R.id.play_song_background);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // Pages are added to the child fragment manager, which is the same manager
        // getQueueFragment, getNowPlayingFragment and getPlaybackFragment search by tag.
        viewPager.setAdapter(new PlayPagerAdapter(getChildFragmentManager()));

        CirclePageIndicator circlePageIndicator = view.findViewById(R.id.circle_page_indicator);
        circlePageIndicator.setFillColor(ContextCompat.getColor(getContext(), R.color.white));
        circlePageIndicator.setViewPager(viewPager);

        playPauseButton = view.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = view.findViewById(R.id.iv_play_pause_playback);
        songTitle = view.findViewById(R.id.song_title);
        playbackSongTitle = view.findViewById(R.id.playback_song_title);
        songArtist = view.findViewById(R.id.song_artist);
        playbackSongArtist = view.findViewById(R.id.playback_song_artist);
        playbackThumbnail = view.findViewById(R.id.playback_song_thumbnail);

        playbackControlsLayout = view.findViewById(R.id.playback_controls_layout);
        playSongLayout = view.findViewById(R.id.play_song_layout);

        songBackground = view.findViewById(R.id.song_background);
        shuffleButton = view.findViewById(R.id.btn_shuffle);
        repeatButton = view.findViewById(R.id.btn_repeat);
        likeButton = view.findViewById(R.id.btn_like);

        durationSeekBar = view.findViewById(R.id.seek_bar_duration);
        currentDurationText = view.findViewById(R.id.text_current_duration);
        totalDurationText = view.findViewById(R.id.text_total_duration);

        durationSeekBar.setOnSeekBarChangeListener(this);

        view.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        view.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_timer).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_repeat).setOnClickListener(this);
        view.findViewById(R.id.btn_like).setOnClickListener(this);
        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.ll_playback_control).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);

        // Before KitKat (API 19) the status_bar view is set to GONE, so it takes no space in the
        // layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.findViewById(R.id.status_bar).setVisibility(View.GONE);
        }

        // Loaded once and reused; updatePlayPauseIcons starts and clears this same animation
        // instance.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        applyWallpaper();
        updateSongInfo();

        // A collapsed start only hides the expanded layout; the mini bar keeps the alpha it was
        // given in the layout.
        if (panelExpanded) {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0);
        }

        // updateSongInfo only updates the icon when the queue has a valid position, so this call
        // also resets the icon to unliked when the queue is empty.
        updateLikeIcon();
    }

    /**
     * Three cases. When pref_use_wallpaper is on, a solid colour is used: pref_color_code if it is
     * set, otherwise the listColors entry at pref_color_position. Otherwise pref_wallpaper chooses
     * the image: a positive value is decoded as a drawable resource id, 0 loads the device
     * wallpaper through AppUtils, and the default -1 or any other negative value leaves the view
     * as it is.
     */
    public void applyWallpaper() {
        if (prefs.getBoolean("pref_use_wallpaper", false)) {
            // The image is cleared so that the background colour set below is what shows.
            backgroundImage.setImageBitmap(null);
            String colorCode = prefs.getString("pref_color_code", "");
            if ("".equals(colorCode)) {
                int[] colors = getResources().getIntArray(R.array.listColors);
                int colorPosition = prefs.getInt("pref_color_position", 0);
                backgroundImage.setBackgroundColor(colors[colorPosition]);
            } else {
                backgroundImage.setBackgroundColor(Color.parseColor(colorCode));
            }
        } else {
            int wallpaperId = prefs.getInt("pref_wallpaper", -1);
            if (wallpaperId > 0) {
                Bitmap wallpaper = BitmapFactory.decodeResource(getResources(), wallpaperId);
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(wallpaper);
            } else if (wallpaperId == 0) {
                Bitmap wallpaper = AppUtils.getWallpaperBitmap(getActivity());
                // If no device wallpaper bitmap comes back, the current image is kept.
                if (wallpaper != null) {
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setImageBitmap(wallpaper);
                }
            }
        }
    }

    /**
     * Album art wins whenever there is any. Without art, only colour mode redraws the background;
     * in image mode the view keeps whatever bitmap it already shows. The null check lets the host
     * call this before the view exists.
     */
    public void updateBackground(Bitmap artBitmap) {
        if (backgroundImage != null) {
            if (artBitmap != null) {
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(artBitmap);
            } else {
                if (prefs.getBoolean("pref_use_wallpaper", false)) {
                    backgroundImage.setImageBitmap(null);
                    String colorCode = prefs.getString("pref_color_code", "");
                    if ("".equals(colorCode)) {
                        int[] colors = getResources().getIntArray(R.array.listColors);
                        int colorPosition = prefs.getInt("pref_color_position", 0);
                        backgroundImage.setBackgroundColor(colors[colorPosition]);
                    } else {
                        backgroundImage.setBackgroundColor(Color.parseColor(colorCode));
                    }
                }
            }
        }
    }

    /**
     * Shows the current queue entry in both layouts and passes its art and title to the
     * now-playing page. A negative position with a non-empty queue is read as "nothing chosen
     * yet". For example, with 5 songs and position -1, position becomes 0, currentSongId becomes
     * the first song's id, and PlaybackService gets ACTION_INIT_PLAYER. A position at or past the
     * queue size skips the whole block.
     */
    public void updateSongInfo() {
        if (!PlaybackState.queue.isEmpty() && PlaybackState.currentPosition < PlaybackState.queue.size()) {
            if (PlaybackState.currentPosition < 0) {
                PlaybackState.currentPosition = 0;
                PlaybackState.currentSongId = PlaybackState.queue.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction(AppConstants.ACTION_INIT_PLAYER);
                getActivity().startService(intent);
            }

            Song currentSong = PlaybackState.queue.get(PlaybackState.currentPosition);
            songTitle.setText(currentSong.getTitle());
            playbackSongTitle.setText(currentSong.getTitle());
            songArtist.setText(currentSong.getArtist());
            playbackSongArtist.setText(currentSong.getArtist());

            NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
            // loadImageSync blocks this thread until the art is loaded or fails, so the views
            // below are set with the final result; null means no art was obtained.
            final Bitmap artBitmap = ImageLoader.getInstance()
                    .loadImageSync(MediaQueries.getAlbumArtUri(currentSong.getAlbumId()).toString());
            if (artBitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(artBitmap);
            } else {
                // GONE, not INVISIBLE, so the mini bar gives the thumbnail's space to the text.
                playbackThumbnail.setVisibility(View.GONE);
            }
            if (nowPlayingFragment != null) {
                nowPlayingFragment.setSongInfo(artBitmap, currentSong.getTitle());
            }

            updatePlayPauseIcons();
            updateLikeIcon();
            updateShuffleIcon();
        }

        // Runs even when the block above was skipped, so the list pages are refreshed for an empty
        // queue too.
        SongListFragment2 songListFragment = getPlaybackFragment();
        if (songListFragment != null) {
            songListFragment.refreshListIfAttached();
        }
        if (getQueueFragment() != null) getQueueFragment().refresh();
    }

    /**
     * Unlike updateSongInfo, this also refreshes the repeat icon and scrolls the song list page to
     * the playing song; it leaves titles and art alone.
     */
    public void refreshPlayback() {
        SongListFragment2 songListFragment = getPlaybackFragment();
        if (songListFragment != null) {
            songListFragment.scrollToPlayingSong();
        }
        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * Both play/pause buttons and the now-playing page all follow PlaybackState.isPlaying, so one
     * call keeps every control in agreement.
     */
    private void updatePlayPauseIcons() {
        if (PlaybackState.isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
            // The disc turns while playing and stops while paused.
            songBackground.startAnimation(rotateAnimation);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
            songBackground.clearAnimation();
        }

        NowPlayingFragment nowPlayingFragment = getNowPlayingFragment();
        if (nowPlayingFragment != null) {
            nowPlayingFragment.setPlaying(PlaybackState.isPlaying);
        }
    }

    // Pages are looked up by the tag FragmentPagerAdapter gives them: android:switcher:<pager id>:<position>
    private PlayQueueFragment getQueueFragment() {
        // Returns null while detached, so callers only need a null check and can call at any point
        // in the lifecycle.
        if (!isAdded()) {
            return null;
        }
        Fragment fragment = getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_QUEUE);
        // The instanceof test also rejects null, so a page that has not been created yet or is of
        // another type gives null.
        if (fragment == null || !(fragment instanceof PlayQueueFragment)) {
            return null;
        }
        return (PlayQueueFragment) fragment;
    }

    private NowPlayingFragment getNowPlayingFragment() {
        if (!isAdded()) {
            return null;
        }
        Fragment fragment = getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_NOW_PLAYING);
        if (fragment == null || !(fragment instanceof NowPlayingFragment)) {
            return null;
        }
        return (NowPlayingFragment) fragment;
    }

    private SongListFragment2 getPlaybackFragment() {
        if (!isAdded()) {
            return null;
        }
        Fragment fragment = getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_PLAYBACK);
        if (fragment == null || !(fragment instanceof SongListFragment2)) {
            return null;
        }
        return (SongListFragment2) fragment;
    }

    /**
     * EXPANDED hides the mini bar with GONE, so it is neither drawn nor clickable. COLLAPSED only
     * restores alphas, and the mini bar becomes visible again in onPanelSlide. All other panel
     * states are ignored.
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0);
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1);
            playSongLayout.setAlpha(0);
        }
    }

    /**
     * slideValue runs from 0 when collapsed to 1 when expanded, and the two layouts fade against
     * each other. For example, 0.25 gives the mini bar alpha 0.75 and the expanded layout alpha
     * 0.25.
     */
    public void onPanelSlide(float slideValue) {
        // Undoes the GONE set by setPanelState(EXPANDED) as soon as the panel moves, otherwise the
        // mini bar would stay hidden after collapsing.
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }

        playbackControlsLayout.setAlpha(1 - slideValue);
        playSongLayout.setAlpha(slideValue);
    }

    @Override
    public void onClick(View v) {
        // Clicks arrive on the container ids such as btn_play_pause, while the icons are on the
        // separate iv_ image views. Paired ids from the two layouts share one case.
        switch (v.getId()) {
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // The choice uses the state at click time; the icons are not changed here but
                // later, through updatePlayPauseIcons.
                if (PlaybackState.isPlaying) {
                    PlaybackController.pause(getActivity());
                } else {
                    PlaybackController.play(getActivity());
                }
                break;

            case R.id.btn_back:
                ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;

            case R.id.btn_timer:
                DialogHelper.showTimerDialog(getActivity());
                break;

            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.next(getActivity());
                break;

            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.previous(getActivity());
                break;

            case R.id.btn_shuffle:
                toggleShuffle();
                break;

            case R.id.btn_repeat:
                toggleRepeat();
                break;

            case R.id.btn_like:
                toggleFavorite();
                break;

            case R.id.btn_equalizer:
                openEqualizer();
                break;

            case R.id.ll_playback_control:
                // A tap on the mini bar expands the panel only when there is something queued;
                // with an empty queue it does nothing.
                if (getActivity() instanceof MainActivity && !PlaybackState.queue.isEmpty()) {
                    ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;

            case R.id.btn_volume:
                showVolumeDialog();
                break;

            case R.id.btn_add_to_playlist:
                // The current song is read only when the position is below the queue size;
                // otherwise the button does nothing.
                if (!PlaybackState.queue.isEmpty() && PlaybackState.currentPosition < PlaybackState.queue.size()) {
                    Song currentSong = PlaybackState.queue.get(PlaybackState.currentPosition);
                    // The dialog reports back through this fragment's PlaylistPickerListener
                    // methods, onPlaylistExists and onCreatePlaylist.
                    PlaylistPickerDialog.newInstance(currentSong.getId(), this)
                            .show(getActivity().getSupportFragmentManager(), null);
                }
                break;

            case R.id.btn_share:
                if (!PlaybackState.queue.isEmpty() && PlaybackState.currentPosition < PlaybackState.queue.size()) {
                    Song currentSong = PlaybackState.queue.get(PlaybackState.currentPosition);
                    AppUtils.shareFile(getActivity(), currentSong.getPath());
                }
                break;
        }
    }

    /**
     * Builds a dialog whose seek bar maps one to one onto the STREAM_MUSIC volume steps, from 0 to
     * the stream maximum.
     */
    private void showVolumeDialog() {
        final AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);

        final SeekBar volumeSeekBar = view.findViewById(R.id.seek_bar_volume);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last volume that was applied, so each change moves the stream by the
            // difference in single steps. Example: starting at 5 and dragging to 8 gives three
            // ADJUST_RAISE calls, and going back to 6 then gives two ADJUST_LOWER calls. Equal
            // values take the lower branch with zero passes.
            int lastProgress = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so the button handlers below, which call setProgress,
                // change the volume through this same path.
                if (progress > lastProgress) {
                    for (int i = 0; i < progress - lastProgress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastProgress - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                // Updated after the loops, so the next change is measured from the volume just
                // applied.
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Moves the seek bar one step, kept within 0 and maxVolume; the listener above then
        // applies the change to the stream.
        view.findViewById(R.id.btn_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = volumeSeekBar.getProgress();
                if (progress < maxVolume) {
                    volumeSeekBar.setProgress(progress + 1);
                }
            }
        });

        view.findViewById(R.id.btn_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = volumeSeekBar.getProgress();
                if (progress > 0) {
                    volumeSeekBar.setProgress(progress - 1);
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .create();
        // The window animation is set only when the dialog has a window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Asks the system for an audio effect panel tied to the player's session. If no activity can
     * handle it, the fallback is to collapse the panel when the custom equalizer is enabled, or
     * otherwise to show a toast saying the default equalizer is not supported.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            // The session extra is the player's audio session, which needs MainActivity as the
            // host.
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                    ((MainActivity) getActivity()).getAudioSessionId());
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            AppLog.logInfo(e.toString());
            if (PlaybackState.useCustomEqualizer) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastUtils.show(getActivity(), R.string.msg_not_support_default_equalizer,
                        Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Cycles none → repeat all → repeat one → none. From repeatAll false only repeatAll is set,
     * and no message goes to the service. The two repeat-all branches set both flags and send
     * MSG_SET_REPEAT_ONE with the new repeat-one value.
     */
    private void toggleRepeat() {
        if (PlaybackState.repeatAll) {
            if (PlaybackState.repeatOne) {
                PlaybackState.repeatAll = false;
                PlaybackState.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                ToastUtils.show(getActivity(), R.string.msg_play_non_repeat, Toast.LENGTH_SHORT);
                PlaybackService.handler.sendMessage(
                        PlaybackService.handler.obtainMessage(AppConstants.MSG_SET_REPEAT_ONE,
                                false));
            } else {
                PlaybackState.repeatAll = true;
                PlaybackState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                ToastUtils.show(getActivity(), R.string.msg_play_repeat_one, Toast.LENGTH_SHORT);
                PlaybackService.handler.sendMessage(
                        PlaybackService.handler.obtainMessage(AppConstants.MSG_SET_REPEAT_ONE,
                                true));
            }
        } else {
            PlaybackState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
            ToastUtils.show(getActivity(), R.string.msg_play_repeat_all, Toast.LENGTH_SHORT);
        }

        // Both flags are saved on every change, so they can be restored from pref_repeat_one and
        // pref_repeat_all later.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlaybackState.repeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackState.repeatAll);
        editor.apply();

        broadcastWidgetUpdate();
    }

    /**
     * Flips shuffle and saves it, then resets the play order, refreshes the queue page, the icon
     * and the home screen widgets. resetPlayOrder runs only after the flag has been changed, and
     * the queue page is refreshed after that.
     */
    private void toggleShuffle() {
        PlaybackState.shuffle = !PlaybackState.shuffle;
        prefs.edit().putBoolean("pref_shuffle", PlaybackState.shuffle).apply();
        if (PlaybackState.shuffle) {
            ToastUtils.show(getActivity(), R.string.msg_play_shuffle, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_no_play_shuffle, Toast.LENGTH_SHORT);
        }

        PlaybackState.resetPlayOrder();
        if (getQueueFragment() != null) getQueueFragment().refresh();
        updateShuffleIcon();
        broadcastWidgetUpdate();
    }

    /**
     * Favourites are stored as one string of ids, each followed by a comma, for example "12,7,".
     * Ids are matched whole, with the comma before them, so id 2 does not match inside "12,".
     */
    private void toggleFavorite() {
        // Both bounds of the position are checked before the queue is read; otherwise nothing
        // happens.
        if (PlaybackState.queue.size() > PlaybackState.currentPosition && PlaybackState.currentPosition >= 0) {
            Song song = PlaybackState.queue.get(PlaybackState.currentPosition);
            // Stays true unless an existing entry is removed below.
            boolean liked = true;
            String id = String.valueOf(song.getId()) + ",";
            String favorites = prefs.getString("pref_list_favorites", "");

            if (!"".equals(favorites)) {
                if (("," + favorites).contains("," + id)) {
                    // Removal trace for id 12 in "3,12,7,": ",3,12,7," becomes ",3,7," and
                    // substring(1) gives "3,7,". replace removes every match, so repeated entries
                    // go too.
                    favorites = ("," + favorites).replace("," + id, ",").substring(1);
                    liked = false;
                } else {
                    // Appending keeps the trailing-comma form, for example "12," plus id 2 gives
                    // "12,2,".
                    favorites += id;
                }
            } else {
                favorites = id;
            }
            if (liked) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                ToastUtils.show(getActivity(), R.string.msg_add_to_favorites, Toast.LENGTH_SHORT);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
                ToastUtils.show(getActivity(), R.string.msg_remove_from_favorites, Toast.LENGTH_SHORT);
            }

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefs.edit().putString("pref_list_favorites", favorites).apply();
        }
    }

    /**
     * Public so the host can update the icon; it is also called from updateSongInfo and onResume.
     */
    public void updateShuffleIcon() {
        if (PlaybackState.shuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_no_shuffle);
        }
    }

    /**
     * The repeat-one icon needs both flags set; repeatOne set without repeatAll shows the
     * no-repeat icon.
     */
    private void updateRepeatIcon() {
        if (PlaybackState.repeatOne && PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * The same whole-id test as toggleFavorite decides the icon.
     */
    public void updateLikeIcon() {
        // Out-of-range positions, including an empty queue, always show the unliked icon.
        if (PlaybackState.currentPosition >= 0 && PlaybackState.currentPosition < PlaybackState.queue.size()) {
            String id = String.valueOf(PlaybackState.queue.get(PlaybackState.currentPosition).getId()) + ",";
            String favorites = prefs.getString("pref_list_favorites", "");
            if (("," + favorites).contains("," + id)) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE straight to MusicWidgetProvider with the ids of every placed
     * widget, so they redraw after a shuffle or repeat change. Nothing is sent while detached,
     * when getContext is null.
     */
    private void broadcastWidgetUpdate() {
        if (getContext() != null) {
            ComponentName musicWidget = new ComponentName(getContext(), MusicWidgetProvider.class);
            int[] appWidgetsIds = AppWidgetManager.getInstance(getContext())
                    .getAppWidgetIds(musicWidget);

            Intent intent = new Intent(getContext(), MusicWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetsIds);

            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Reloads shuffle, repeat and the queue page from PlaybackState each time the fragment
     * resumes; the play/pause and like icons are not touched here.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShuffleIcon();
        updateRepeatIcon();
        PlayQueueFragment playQueueFragment = getQueueFragment();
        if (playQueueFragment != null) {
            playQueueFragment.refresh();
        }
    }

    /**
     * progress[0] is the current position and progress[1] the total, so the array needs at least
     * two entries. The total is kept for the seek handlers, and the bar is set from
     * AppUtils.getProgressPercentage of the two values.
     */
    public void updateProgress(long[] progress) {
        totalDuration = progress[1];
        totalDurationText.setText(AppUtils.formatDuration(totalDuration));
        currentDurationText.setText(AppUtils.formatDuration(progress[0]));
        durationSeekBar.setProgress(AppUtils.getProgressPercentage(progress[0], totalDuration));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags change the time text here; when updateProgress moves the bar it has already
        // set the text itself.
        if (fromUser) {
            currentDurationText.setText(AppUtils.formatDuration(
                            AppUtils.progressToTime(progress, (int) totalDuration)
                    ));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Sends MSG_STOP_PROGRESS with the seek bar value as arg1, only when the service is not
        // busy and music is playing.
        if (!PlaybackService.isBusy && PlaybackState.isPlaying) {
            PlaybackService.handler.sendMessage(
                    PlaybackService.handler.obtainMessage(AppConstants.MSG_STOP_PROGRESS,
                            durationSeekBar.getProgress(), 0));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, MSG_SEEK with the chosen value is sent only while playing; when paused, just
        // the time text is updated. Nothing happens while the service is busy.
        if (!PlaybackService.isBusy) {
            if (PlaybackState.isPlaying) {
                PlaybackService.handler.sendMessage(
                        PlaybackService.handler.obtainMessage(AppConstants.MSG_SEEK,
                                durationSeekBar.getProgress(), 0));
            }
            currentDurationText.setText(AppUtils.formatDuration(
                            AppUtils.progressToTime(durationSeekBar.getProgress(), (int) totalDuration)
                    )
            );
        }
    }

    /**
     * After the user confirms, the existing playlist is deleted and a new one with the same name
     * is created holding only this song. The deletion has to come first, so the name is free for
     * addSongToPlaylist. Cancelling changes nothing.
     */
    @Override
    public void onPlaylistExists(final long playlistId, final String playlistName,
                                         final long songId) {
        DialogHelper.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        MediaQueries.deletePlaylist(getActivity(), playlistId);
                        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
                    }
                }
        );
    }

    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        // The playlist is located or created by name, with the chosen song as its entry.
        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    /**
     * FragmentPagerAdapter keeps the pages it creates in the child manager under tags of the form
     * android:switcher:<pager id>:<position>, which is what the page lookups rely on. getItem is
     * called only for a position that has no page in the manager yet, so restored pages are reused
     * without calling it.
     */
    private class PlayPagerAdapter extends FragmentPagerAdapter {

        public PlayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_QUEUE:
                    return new PlayQueueFragment();

                case PAGE_NOW_PLAYING:
                    return NowPlayingFragment.newInstance();

                case PAGE_PLAYBACK:
                    return SongListFragment2.newInstance();
            }
            // Only reached for a position outside 0 to 2, which getCount does not allow.
            return null;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
