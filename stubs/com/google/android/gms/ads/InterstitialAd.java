// Stand-in for the Google Mobile Ads interstitial, which can't be had here: each load tells the
// listener that no ad came.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** The error code of a load that found no ad. */
    private static final int NO_FILL = 3;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(NO_FILL);
        }
    }
}
