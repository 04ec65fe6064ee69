/*
 * Shows the playback queue as a song list with a banner ad and turns a row tap into playback of
 * that song. The row menu stores the row in selectedIndex and opens ActionsDialog. Each of its
 * callbacks into this fragment acts on songs at that index, or at 0 before any menu has opened.
 * Rename and delete change the file on disk, MediaStore and the matching queue entry, then tell
 * MainActivity through updateContent. Setting a ringtone may go through the system write-settings
 * screen and resume in onActivityResult. PlaylistPickerDialog reports back through
 * onPlaylistExists or onCreatePlaylist.
 */
package com.calvetix.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bsoft.core.AdBannerLoader;
import com.google.android.gms.ads.AdSize;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.SongAdapter;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackController;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.DialogHelper;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.data.ToastUtils;
import com.calvetix.ringdroid.RingdroidEditActivity;
import com.nu.musicfm.ofline.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Song list over the shared PlaybackState.queue; it handles the per-song action menu and the
 * playlist picker dialogs for the row picked last.
 */
public class SongListFragment2 extends Fragment implements ActionsDialog.ActionsListener, PlaylistPickerDialog.PlaylistPickerListener {

    private SongAdapter songAdapter;
    private List<Song> songs;
    /**
     * Index of the row whose menu was opened last. It starts at 0 and is read by every action
     * callback and by onActivityResult.
     */
    private int selectedIndex = 0;

    public static SongListFragment2 newInstance() {
        return new SongListFragment2();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        setupAdBanner(view);
    }

    private void setupViews(View view) {
        // Holds the same list object as PlaybackState.queue, so removals made through either name
        // show in the adapter.
        songs = PlaybackState.queue;
        songAdapter = new SongAdapter(getActivity(), songs, true, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playSongAt(position);
            }
        });

        songAdapter.setOnMenuClickListener(new SongAdapter.SongItemClickListener() {
            @Override
            public void onMenuClick(int position) {
                // Stored before the dialog opens so that whichever action it calls back uses this
                // row.
                selectedIndex = position;
                ActionsDialog.newInstance(songs.get(position).getTitle(), true, SongListFragment2.this)
                        .show(getActivity().getSupportFragmentManager(), null);
            }
        });

        RecyclerView rvList = view.findViewById(R.id.rv_list_songs);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setAdapter(songAdapter);
    }

    private void setupAdBanner(View view) {
        AdBannerLoader adBannerLoader = new AdBannerLoader(getContext(), view.findViewById(R.id.fl_ad_banner));
        // Applies the smart banner size and the ad unit from resources before loading.
        adBannerLoader.setAdSize(AdSize.SMART_BANNER)
                .setAdUnitId(getString(R.string.smart_banner_ad_id)).load();
    }

    private void confirmDeleteSong(final Song song) {
        // The song whose id matches PlaybackState.currentSongId cannot be deleted. The check runs
        // before the confirmation dialog, so no dialog appears for it.
        if (PlaybackState.currentSongId == song.getId()) {
            ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }

        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song),
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The song was captured when the dialog opened, so the delete hits that
                        // song even if selectedIndex changes before the user confirms.
                        deleteSong(song);
                    }
                });
    }

    private void deleteSong(Song song) {
        File file = new File(song.getPath());
        // When the file is already gone, its MediaStore row is still removed, but the failure
        // message is shown and the queue and screen are left alone.
        if (!file.exists()) {
            AppUtils.deleteFromMediaStore(getActivity(), song.getId());
            ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            return;
        }

        // Only a true result from delete goes on to update MediaStore, the queue and the screen. A
        // false result changes nothing and shows no message.
        if (file.delete()) {
            AppUtils.deleteFromMediaStore(getActivity(), song.getId());
            for (int i = 0; i < PlaybackState.queue.size(); i++) {
                // Entries are matched by id, and the break after the first match removes at most
                // one queue entry.
                if (song.getId() != PlaybackState.queue.get(i).getId()) continue;

                // Songs ahead of the playing one shift down by one; with currentPosition 5 and i 2,
                // it becomes 4 and still points at the same song.
                PlaybackState.removeFromQueue(i);
                break;
            }
            ((MainActivity)getActivity()).updateContent(song, true);
            songAdapter.notifyDataSetChanged();
            ToastUtils.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(final Song song) {
        DialogHelper.showEditDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty),
                new DialogHelper.InputCallback() {
                    @Override
                    public void onInput(String newTitle) {
                        String oldPath = song.getPath();
                        // For a path of /music/old.mp3 and a title of new, ext is .mp3, the folder
                        // part is /music and newPath becomes /music/new.mp3, so only the name part
                        // changes.
                        String ext = oldPath.substring(oldPath.lastIndexOf("."));
                        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newTitle + ext;
                        // The Song object is updated only if the rename on disk succeeds.
                        // Otherwise only the failure message appears, and the title and path stay
                        // as they were.
                        if (new File(oldPath).renameTo(new File(newPath))) {
                            song.setTitle(newTitle);
                            song.setPath(newPath);
                            // The row to redraw is taken from selectedIndex, which is the row
                            // onRename took the song from, provided no other menu was opened
                            // meanwhile.
                            songAdapter.notifyItemChanged(selectedIndex);
                            AppUtils.updateMediaStore(getActivity(), song);
                            for (int i = 0; i < PlaybackState.queue.size(); i++) {
                                // The queue slot with the same id gets this Song object, and
                                // MainActivity hears of the rename only when such a slot is found.
                                if (song.getId() == PlaybackState.queue.get(i).getId()) {
                                    PlaybackState.queue.set(i, song);
                                    ((MainActivity) getActivity()).updateContent(song, false);
                                    break;
                                }
                            }
                            ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    public void refreshList() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * songAdapter is null until setupViews has run, so this variant is the one to call when the
     * view may not exist yet.
     */
    public void refreshListIfAttached() {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    public void scrollToPlayingSong() {
        // Only the first song whose id equals PlaybackState.currentSongId is passed to the
        // adapter. With no match the adapter is left as it was.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.currentSongId) {
                songAdapter.setPlayingPosition(i);
                break;
            }
        }
    }

    private void playSongAt(int index) {
        if (!PlaybackState.queue.isEmpty() && (index < 0 || index > PlaybackState.queue.size())) {
            return;
        }

        // Tapping the song that is already current restarts playback only when it is paused;
        // another song always clears paused and starts over.
        if (songs.get(index).getId() == PlaybackState.currentSongId) {
            if (PlaybackState.paused) {
                PlaybackController.play(getActivity());
            }
        } else {
            PlaybackState.paused = false;
            // currentPosition takes the tapped adapter position, which is also the queue index
            // because songs is the queue. All three fields are set before play is called.
            PlaybackState.currentPosition = index;
            PlaybackState.currentSongId = songs.get(index).getId();
            PlaybackController.play(getActivity());
        }
    }

    @Override
    public void onPlayNext() {
        // Wraps the one selected song in a single-item list to fit the list-based call.
        MediaQueries.playNext(getActivity(), Collections.singletonList(songs.get(selectedIndex)));
    }

    @Override
    public void onAddToQueue() {
        MediaQueries.addToQueue(getActivity(), Collections.singletonList(songs.get(selectedIndex)));
    }

    @Override
    public void onAddToPlaylist() {
        // Only the song id goes to the picker, and it comes back as songId in onPlaylistExists or
        // onCreatePlaylist.
        PlaylistPickerDialog.newInstance(songs.get(selectedIndex).getId(), SongListFragment2.this)
                .show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // From API 23, writing system settings needs the user's grant, which canWrite checks.
        // Below that level, or once the grant is given, the ringtone is set at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.msg_need_write_setting_permission);
            builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The package: URI opens the write-settings page for this app itself rather
                    // than the general list.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                    // The request code ties this request to the check in onActivityResult.
                    startActivityForResult(intent, AppConstants.REQUEST_CODE_WRITE_SETTINGS);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            AppUtils.setRingtone(getActivity(), songs.get(selectedIndex));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK check is repeated because canWrite exists only from API 23.
        if (requestCode == AppConstants.REQUEST_CODE_WRITE_SETTINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                // The saved index is checked against the current list size, and an out-of-range
                // index ends the method without a message.
                if (selectedIndex < 0 || selectedIndex >= songs.size()) return;
                AppUtils.setRingtone(getActivity(), songs.get(selectedIndex));
            } else {
                // A refusal only shows a short message, and the ringtone is not set.
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onShare() {
        AppUtils.shareFile(getActivity(), songs.get(selectedIndex).getPath());
    }

    @Override
    public void onShowDetails() {
        Song song = songs.get(selectedIndex);
        // The labels in the details text are fixed English strings, not resources.
        DialogHelper.showMessageDialog(getActivity(), song.getTitle(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s",
                        song.getArtist(), song.getAlbum(), song.getPath()), null);
    }

    @Override
    public void onRename() {
        renameSong(songs.get(selectedIndex));
    }

    @Override
    public void onDelete() {
        confirmDeleteSong(songs.get(selectedIndex));
    }

    @Override
    public void onCutRingtone() {
        // Playback is paused before the editor opens, unless it is paused already.
        if (!PlaybackState.paused) {
            PlaybackController.pause(getActivity());
        }

        String path = songs.get(selectedIndex).getPath();
        // Any exception while building or starting the editor intent is logged, and the method
        // returns normally with playback left paused.
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onPlaylistExists(final long playlistId, final String playlistName, final long songId) {
        // Cancelling leaves the existing playlist untouched. Confirming first clears it by id,
        // then adds the song by playlist name.
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        MediaQueries.clearPlaylist(getActivity(), playlistId);
                        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
                    }
                });
    }

    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        // Same add call as the overwrite path, without clearing first.
        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
    }
}
