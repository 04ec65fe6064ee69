// Stand-in for the maker's ad library, which is not served: its dialogs, shown plainly.
package com.bsoft.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class Dialogs {
    /**
     * Asks for the denied permissions: "Settings" opens the app's system settings for a result
     * with requestCode, the negative button goes to the listener.
     */
    public static void showPermissionDialog(final Activity activity, final int requestCode,
                         DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Permissions needed")
                .setMessage("The app needs storage access to list your music.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton("Cancel", listener)
                .show();
    }

    /** Asks to confirm exit; listener.onExit() runs on yes. */
    public static void showExitDialog(FragmentManager manager,
                                      CrsDialogFragment.OnExitListener listener) {
        CrsDialogFragment dialog = new CrsDialogFragment();
        dialog.confirmListener = listener;
        dialog.show(manager, "ExitDialog");
    }
}
