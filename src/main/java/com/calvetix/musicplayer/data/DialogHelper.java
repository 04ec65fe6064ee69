/*
 * Builds AlertDialogs in one shared style and passes the user's answer back through
 * ConfirmCallback or InputCallback, or, for the sleep timer, as a start command to
 * PlaybackService. The message and confirm dialogs share one builder whose OK button runs the
 * callback; the confirm dialog adds Cancel, which only dismisses.
 */
package com.calvetix.musicplayer.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvetix.musicplayer.service.PlaybackService;
import com.nu.musicfm.ofline.R;

/**
 * The app's plain dialogs: a message, a yes/no question, a line of text and the sleep timer.
 */
public class DialogHelper {
    /**
     * Intent extra key that carries the chosen minutes to PlaybackService.
     */
    public static final String EXTRA_MINUTES = "minutes";
    /**
     * Indexed by the row tapped in timer_choices, so that array must list its rows in this order
     * and have at most five: the third row sends 30.
     */
    private static final int[] TIMER_MINUTES = {0, 15, 30, 60, 90};

    public interface ConfirmCallback {
        void onConfirm();
    }

    public interface InputCallback {
        void onInput(String text);
    }

    public static void showMessageDialog(Context context, String title, String message,
                                         ConfirmCallback callback) {
        builder(context, title, message, callback).show();
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         ConfirmCallback callback) {
        builder(context, title, message, callback)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A dialog whose OK button calls callback, when there is one. */
    private static AlertDialog.Builder builder(Context context, String title, String message,
                                               final ConfirmCallback callback) {
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null callback lets OK just close the dialog.
                        if (callback != null) callback.onConfirm();
                    }
                });
    }

    /** An empty entry shows emptyMessage and keeps the dialog open. */
    public static void showEditDialog(final Context context, String title, final String emptyMessage,
                                      final InputCallback callback) {
        final EditText input = new EditText(context);
        input.setSingleLine();
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // getButton returns the button only once the dialog is shown, so this must follow show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so an entry of only spaces counts as empty; the callback gets the
                // trimmed text and must not be null.
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    ToastUtils.show(context, emptyMessage, Toast.LENGTH_SHORT);
                    return;
                }
                dialog.dismiss();
                callback.onInput(text);
            }
        });
    }

    /** The sleep timer: the service pauses playback after the chosen minutes, 0 cancels it. */
    public static void showTimerDialog(final Activity activity) {
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.sleep_timer)
                .setItems(R.array.timer_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each choice, 0 included, starts the service with ACTION_TIME_COUNTDOWN
                        // and the minutes from TIMER_MINUTES.
                        activity.startService(new Intent(activity, PlaybackService.class)
                                .setAction(AppConstants.ACTION_TIME_COUNTDOWN)
                                .putExtra(EXTRA_MINUTES, TIMER_MINUTES[which]));
                    }
                })
                .show();
    }
}
