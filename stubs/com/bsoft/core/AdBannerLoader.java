// Stand-in for the maker's ad library, which is not served: no banner is ever shown.
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdBannerLoader {

    public AdBannerLoader(Context context, FrameLayout frame) {
    }

    public AdBannerLoader setAdSize(AdSize size) {
        return this;
    }

    public AdBannerLoader setAdUnitId(String adUnitId) {
        return this;
    }

    /** Leaves the frame empty. */
    public void load() {
    }
}
