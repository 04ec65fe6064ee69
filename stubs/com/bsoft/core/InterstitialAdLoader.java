// Stand-in for the maker's ad library, which is not served: no interstitial ad is ever shown.
package com.bsoft.core;

import android.app.Activity;

public class InterstitialAdLoader {
    public static InterstitialAdLoader with(Activity activity) {
        return new InterstitialAdLoader();
    }

    public InterstitialAdLoader setAdUnitId(String adId) {
        return this;
    }

    public InterstitialAdLoader b(boolean flag) {
        return this;
    }

    /** Would show the ad: shows nothing. */
    public void show() {
    }
}
