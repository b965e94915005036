// Stand-in for the Google Mobile Ads banner size, which can't be had here.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
