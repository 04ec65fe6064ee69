// Stand-in for an image loader (shortened names), which is not served: hands on to Universal Image
// Loader.
package com.b.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    /** The image at uri, or null when it cannot be loaded or the loader is not initialised. */
    public Bitmap a(String uri) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) return null;
        try {
            return loader.loadImageSync(uri);
        } catch (Exception e) {
            return null;
        }
    }
}
