/*
 * Shows toasts from a resource id or text.
 */
package com.calvetix.musicplayer.data;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * A null context, as from a detached fragment's getActivity(), is skipped instead of throwing.
     */
    public static void show(Context context, int resId, int duration) {
        if (context != null) Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String text, int duration) {
        if (context != null) Toast.makeText(context, text, duration).show();
    }
}
