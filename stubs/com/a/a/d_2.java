// Stand-in for an image loader (shortened names), which is not served: puts a drawable resource
// straight into the ImageView.
package com.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.a.a.h.g;

public class d_2 {
    private int resId;
    private g options;

    public static d_2 c(Context context) {
        return new d_2();
    }

    public d_2 b(Integer resId) {
        this.resId = resId;
        return this;
    }

    public d_2 a(g options) {
        this.options = options;
        return this;
    }

    public void a(ImageView view) {
        if (options != null && options.centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageResource(resId);
    }
}
