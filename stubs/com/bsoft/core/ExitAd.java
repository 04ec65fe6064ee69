// Stand-in for the maker's ad library, which is not served: no exit ad is ever shown.
package com.bsoft.core;

import android.app.Activity;

public class ExitAd {
    private final OnAdClosedListener listener;

    private ExitAd(OnAdClosedListener listener) {
        this.listener = listener;
    }

    /** Would show the exit ad; there is none, so the listener is told at once. */
    public void show() {
        if (listener != null) listener.onAdClosed();
    }

    public static class Builder {
        private final OnAdClosedListener listener;

        public Builder(Activity activity, String adId, OnAdClosedListener listener) {
            this.listener = listener;
        }

        public Builder a(boolean flag) {
            return this;
        }

        public ExitAd build() {
            return new ExitAd(listener);
        }
    }
}
