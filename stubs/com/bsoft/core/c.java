// Stand-in for the maker's ad library, which is not served: no interstitial ad is ever shown.
package com.bsoft.core;

import android.app.Activity;

public class c {
    public static c a(Activity activity) {
        return new c();
    }

    public c a(String adId) {
        return this;
    }

    public c b(boolean flag) {
        return this;
    }

    /** Would show the ad: shows nothing. */
    public void a() {
    }
}
