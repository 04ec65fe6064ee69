// Stand-in for the maker's ad library, which is not served: no ad is ever shown.
package com.bsoft.core;

import android.app.Activity;

public class BackPressHandler {
    /** Whether the library showed something of its own on Back: never. */
    public static boolean onBackPressed(Activity activity) {
        return false;
    }
}
