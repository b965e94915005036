package com.seltavio.pushups;

import com.google.android.gms.ads.AdListener;

/**
 * Loads the next interstitial once the shown one is closed.
 */
public class InterstitialAdListener extends AdListener {
    private final AdMobActivity activity;

    public InterstitialAdListener(AdMobActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        activity.getInterstitialAd();
    }
}
