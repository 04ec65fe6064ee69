package com.calvetix.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialogs {

    /** An indeterminate, not cancelable progress dialog, not yet shown. */
    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Not cancelable, so back presses and outside touches leave it up; the caller has to
        // dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
