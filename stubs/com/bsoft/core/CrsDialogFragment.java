// Stand-in for the maker's app-promotion library, which is not served: a plain dialog, no promotion
// is fetched or shown.
package com.bsoft.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class CrsDialogFragment extends DialogFragment {
    /** Set by Dialogs.showExitDialog: the dialog then asks to confirm and calls it on yes. */
    OnExitListener confirmListener;

    public interface OnExitListener {
        void onExit();
    }

    public CrsDialogFragment() {
    }

    /** Would prefetch the promoted apps: does nothing. */
    public static void init(Activity activity) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (confirmListener == null) {
            return builder.setTitle("More apps from us")
                    .setMessage("Find our other apps in the app store.")
                    .setPositiveButton("OK", null)
                    .create();
        }
        return builder.setMessage("Do you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmListener.onExit();
                    }
                })
                .setNegativeButton("No", null)
                .create();
    }
}
