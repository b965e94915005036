/*
 * Process-wide singleton that owns at most one promoteAd object. initialize builds it from a
 * config object that returns the AdMob and Facebook ids and a remotely configured string, attaches
 * a listener and starts it with the context. showIfReady and isReady first compare the last show
 * time in PreferenceStore with AdConfig's interval, then ask the object whether it is ready. Two
 * listener callbacks call destroy, which clears the field so that a later initialize builds a new
 * instance.
 */
package com.seltavio.ads;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.seltavio.config.AdConfig;
import com.seltavio.common.AppContextHolder;
import com.seltavio.pushups.util.PreferenceStore;

import org.json.JSONObject;

public class PromoteAdManager {

  /**
   * Null before initialize and after destroy; each method that touches it checks for null first.
   */
  private com.cc.promote.a.a.a.e promoteAd;

  private PromoteAdManager() {
  }

  public static PromoteAdManager getInstance() {
    return InstanceHolder.INSTANCE;
  }


  public com.cc.promote.a.a.a.d createConfig() {
    return new com.cc.promote.a.a.a.d() {
      @Override
      public String a() {
        return AdUnitIds.admobBannerUnitId;
      }


      @Override
      public String b() {
        return AdUnitIds.admobInterstitialUnitId;
      }

      @Override
      public String e() {
        return null;
      }


      @Override
      public String c() {
        return FacebookAdIds.facebookBannerId;
      }

      @Override
      public String d() {
        return FacebookAdIds.facebookInterstitialId;
      }

      @Override
      public String f() {
        // Falls back to a fixed JSON array when the remote config has no usable
        // AD_SPLASH_INTERSTITIAL value; getRemoteString returns null for a missing key or
        // unparsable JSON, and TextUtils.isEmpty treats null and empty alike.
        String remoteConfigString = getRemoteString(AppContextHolder.getInstance().getContext(), "AD_SPLASH_INTERSTITIAL");
        if (TextUtils.isEmpty(remoteConfigString)) {
          remoteConfigString = "[\"a-h\",\"f-h\",\"a-l\",\"f-l\"]";
        }
        return remoteConfigString;
      }

    };
  }

  public com.cc.promote.a.a.a.c_2.a_2 createListener() {
    return new com.cc.promote.a.a.a.c_2.a_2() {
      @Override
      public void a() {

      }

      @Override
      public void a(MoPubErrorCode error) {
        destroy();
      }

      @Override
      public void b() {

      }

      @Override
      public void c() {

      }

      @Override
      public void d() {
        destroy();
      }
    };
  }

  public void initialize(Context context) {
    // Repeat calls are ignored while an instance exists, so each instance gets exactly one
    // listener.
    if (promoteAd != null) return;
    promoteAd = new com.cc.promote.a.a.a.e(context, createConfig());
    promoteAd.a(createListener());
    promoteAd.a(context);
  }

  public boolean showIfReady(Context context) {
    if (promoteAd == null) {
      return false;
    }
    // Example: with a 60000 ms interval and a last show 30000 ms ago, 30000 < 60000, so this
    // returns false without asking the object.
    if (System.currentTimeMillis() - PreferenceStore.getSplashAdShowTime(context) < AdConfig.getInstance(context).getInterval()) {
      return false;
    }
    if (promoteAd.a()) {
      promoteAd.b();
      // The time is recorded only after a real show, so an ad that isn't ready doesn't restart the
      // interval.
      PreferenceStore.setSplashAdShowTime(context, System.currentTimeMillis());
      return true;
    }
    return false;

  }

  public boolean isReady(Context context) {
    // Same interval gate as showIfReady, but it never shows anything or writes the show time.
    if (System.currentTimeMillis() - PreferenceStore.getSplashAdShowTime(context) < AdConfig.getInstance(context).getInterval()) {
      return false;
    }
    if (promoteAd == null) {
      return false;
    }

    return promoteAd.a();
  }

  public boolean isEnabled(Context context) {
    return AdConfig.getInstance(context).isPromoteEnabled();
  }

  public boolean isAllowedToShow(Context context) {
    // Both the global ads switch and the not-new-user check have to pass.
    return AdConfig.getInstance(context).isAdsEnabled() && !PreferenceStore.isNewUser(context);
  }

  public void destroy() {
    if (promoteAd != null) {
      promoteAd.d();
      promoteAd = null;
    }
  }

  public String getRemoteString(Context context, String key) {
    // Empty or null keys skip the lookup entirely.
    if (TextUtils.isEmpty(key)) return null;
    String json = com.cc.promote.f.a_2.k(context);
    if (!TextUtils.isEmpty(json)) {
      try {
        // JSONObject.getString throws when the key is absent; the catch turns that and malformed
        // JSON into a null result.
        return new JSONObject(json).getString(key);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  private static final class InstanceHolder {

    private static final PromoteAdManager INSTANCE = new PromoteAdManager();
  }
}
