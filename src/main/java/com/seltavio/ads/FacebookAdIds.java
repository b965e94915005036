/*
 * Facebook banner and interstitial placement ids, read by PromoteAdManager's config.
 */
package com.seltavio.ads;

public class FacebookAdIds {
  public static String facebookBannerId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
  public static String facebookInterstitialId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
}
