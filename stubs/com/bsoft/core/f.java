// Stand-in for the maker's ad library, which is not served: no exit ad is ever shown.
package com.bsoft.core;

import android.app.Activity;

public class f {
    private final n listener;

    private f(n listener) {
        this.listener = listener;
    }

    /** Would show the exit ad; there is none, so the listener is told at once. */
    public void a() {
        if (listener != null) listener.a();
    }

    public static class a_2 {
        private final n listener;

        public a_2(Activity activity, String adId, n listener) {
            this.listener = listener;
        }

        public a_2 a(boolean flag) {
            return this;
        }

        public f a() {
            return new f(listener);
        }
    }
}
