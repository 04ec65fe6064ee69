// Stand-in for the maker's ad library, which is not served: the callback an ad calls when it is done.
package com.bsoft.core;

public interface OnAdClosedListener {
    void onAdClosed();
}
