/*
 * Shows a song's title over the fixed actions_items list and turns the tapped row index into one
 * call on the given ActionsListener. The title travels in the fragment's arguments and is read
 * back in onCreateDialog, which builds an AlertDialog whose item taps are mapped to one of nine
 * listener methods.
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
 * The action menu of one song. The listener is kept in a field, so the dialog is not meant to
 * survive being recreated.
 */
public class ActionsDialog extends DialogFragment {
    /**
     * Argument key for the title shown at the top of the dialog.
     */
    private static final String ARG_TITLE = "song_title";

    private ActionsListener listener;

    /**
     * One method per row of actions_items; onClick calls exactly one of them per tap.
     */
    public interface ActionsListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onShare();

        void onShowDetails();

        void onRename();

        void onDelete();

        void onCutRingtone();
    }

    /** inPlayer (the player's own list) shows the same menu. */
    public static ActionsDialog newInstance(String songTitle, boolean inPlayer, ActionsListener listener) {
        ActionsDialog dialog = new ActionsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, songTitle);
        dialog.setArguments(args);
        // Set directly rather than stored in the arguments, as a Bundle cannot hold an arbitrary
        // listener object.
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getArguments().getString(ARG_TITLE))
                .setItems(R.array.actions_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order follows the actions_items array.
                        switch (which) {
                            // A row index past 8 matches no case and calls nothing.
                            case 0: listener.onPlayNext(); break;
                            case 1: listener.onAddToQueue(); break;
                            case 2: listener.onAddToPlaylist(); break;
                            case 3: listener.onSetAsRingtone(); break;
                            case 4: listener.onShare(); break;
                            case 5: listener.onShowDetails(); break;
                            case 6: listener.onRename(); break;
                            case 7: listener.onDelete(); break;
                            case 8: listener.onCutRingtone(); break;
                        }
                    }
                })
                .create();
    }
}
