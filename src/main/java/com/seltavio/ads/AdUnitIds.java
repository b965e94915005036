/*
 * AdMob banner and interstitial unit ids, read by PromoteAdManager's config object.
 */
package com.seltavio.ads;

public class AdUnitIds {

  public static String admobBannerUnitId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";

  public static String admobInterstitialUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

  private static int lastShownIndex = -1;
}
