/*
 * Shows the existing playlists' names in a list, plus a text field and a create button, and
 * reports the choice to the listener with the song id kept in the arguments. A tapped name is
 * passed to onCreatePlaylist as it is. A typed name is trimmed, rejected with a toast when empty,
 * and looked up by name. A non-zero id goes to onPlaylistExists; anything else goes to
 * onCreatePlaylist. The dialog dismisses itself before either listener call.
 */
package com.calvetix.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.ToastUtils;
import com.calvetix.musicplayer.model.Playlist;
import com.nu.musicfm.ofline.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of the device's playlists or type the name of a new one for a song. A
 * typed name that matches an existing playlist (ignoring case) is reported as existing, so the
 * caller can ask whether to overwrite it.
 */
public class PlaylistPickerDialog extends DialogFragment {
    /**
     * Bundle key for the song id, written in newInstance and read in onCreateDialog.
     */
    private static final String ARG_SONG_ID = "song_id";

    /**
     * Set only by newInstance and never put in the arguments.
     */
    private PlaylistPickerListener listener;

    public interface PlaylistPickerListener {
        void onCreatePlaylist(String name, long songId);

        void onPlaylistExists(long playlistId, String name, long songId);
    }

    public static PlaylistPickerDialog newInstance(long songId, PlaylistPickerListener listener) {
        PlaylistPickerDialog dialog = new PlaylistPickerDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_SONG_ID, songId);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read into a final local so both click handlers can report it.
        final long songId = getArguments().getLong(ARG_SONG_ID);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_playlist_picker, null);

        // Final so the item listener can map a tapped position back to the same name shown in that
        // row.
        final List<String> names = new ArrayList<>();
        for (Playlist playlist : MediaQueries.getPlaylists(getActivity())) {
            names.add(playlist.getName());
        }
        ListView listView = view.findViewById(R.id.lv_playlists);
        // Shown in place of the list when the device has no playlists.
        listView.setEmptyView(view.findViewById(R.id.tv_no_playlist));
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                // An existing playlist picked from the list is reported by name through
                // onCreatePlaylist, not through onPlaylistExists.
                listener.onCreatePlaylist(names.get(position), songId);
            }
        });

        final EditText nameInput = view.findViewById(R.id.et_playlist_name);
        view.findViewById(R.id.btn_create_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns "  Rock " into "Rock" and turns a name of only spaces into an
                // empty string, which the check below rejects.
                String name = nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    ToastUtils.show(getActivity(), R.string.msg_song_title_empty, Toast.LENGTH_SHORT);
                    return;
                }
                long playlistId = MediaQueries.getPlaylistIdByName(getActivity(), name);
                dismiss();
                // A returned id of 0 counts as no playlist with that name.
                if (playlistId != 0) {
                    listener.onPlaylistExists(playlistId, name, songId);
                } else {
                    listener.onCreatePlaylist(name, songId);
                }
            }
        });

        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.actions_add_to_playlist)
                .setView(view)
                .create();
    }
}
