/*
 * Builds a list dialog whose rows depend on editable and sends each tapped row to one listener
 * method, chosen by the row's position. The first three rows are the same in both variants. When
 * editable is false only positions 0 to 2 exist, so the default branch that calls deletePlaylist
 * is reached only by the fifth row of the editable list. Both fields are set only in newInstance,
 * so the dialog must be created through it.
 */
package com.calvetix.musicplayer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.nu.musicfm.ofline.R;

/**
 * The options of a playlist, album or artist row: play, play next, add to queue, and for an
 * editable (user) playlist also rename and delete.
 */
public class PlaylistOptionsDialog extends DialogFragment {

    public interface PlaylistOptionsListener {
        void playPlaylist();

        void playPlaylistNext();

        void addPlaylistToQueue();

        void renamePlaylist();

        void deletePlaylist();
    }

    /**
     * Chooses between the five-row and the three-row option list.
     */
    private boolean editable;
    /** Kept in a field, not in the arguments: it is not parcelable, and this app never recreates the dialog. */
    private PlaylistOptionsListener listener;

    public static PlaylistOptionsDialog newInstance(boolean editable, PlaylistOptionsListener listener) {
        PlaylistOptionsDialog dialog = new PlaylistOptionsDialog();
        dialog.editable = editable;
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of these labels must match the case numbers below; moving one would send its
        // tap to a different listener method.
        String[] options = editable
                ? new String[]{getString(R.string.lists_option_play), getString(R.string.lists_option_play_next),
                getString(R.string.lists_option_add_to_queue), getString(R.string.rename), getString(R.string.delete)}
                : new String[]{getString(R.string.lists_option_play), getString(R.string.lists_option_play_next),
                getString(R.string.lists_option_add_to_queue)};
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in options, counted from 0.
                        switch (which) {
                            case 0:
                                listener.playPlaylist();
                                break;
                            case 1:
                                listener.playPlaylistNext();
                                break;
                            case 2:
                                listener.addPlaylistToQueue();
                                break;
                            case 3:
                                listener.renamePlaylist();
                                break;
                            default:
                                listener.deletePlaylist();
                                break;
                        }
                    }
                })
                .create();
    }
}
