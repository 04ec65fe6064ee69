// Stand-in for an image loader's request options (shortened names), which are not served: only
// centre-crop.
package com.a.a.h;

public class g {
    public boolean centerCrop;

    /** Centre-crops the image into its view. */
    public g m() {
        centerCrop = true;
        return this;
    }
}
