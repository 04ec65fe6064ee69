// Stand-in for the ad SDK, which is not served: no ad is ever shown.
package com.google.android.gms.ads;

public class AdListener {
    /** Called when an ad has loaded: never, as there is no ad. */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
