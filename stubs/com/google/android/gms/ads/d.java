// Stand-in for the ad SDK, which is not served: an ad size, which sizes nothing.
package com.google.android.gms.ads;

public class d {
    /** The banner size the app asks for. */
    public static final d c = new d();
}
