// Stand-in for the ad SDK, which is not served: an ad size, which sizes nothing.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
