/*
 * Singleton holding at most one splashAd. load creates it and registers a listener whose c and d
 * callbacks call release. release calls b() and clears the field, so a later load can create a new
 * one; while one exists, load does nothing. show acts only when a() returns true, and does nothing
 * before load or after release.
 */
package com.seltavio.ads;

import android.app.Activity;
import android.content.Context;

public class SplashAdManager {

  private SplashAdManager() {
  }

  public static SplashAdManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private com.cc.promote.b_2 splashAd;

  public void load(Activity activity) {
    if (splashAd != null) return;
    splashAd =  new com.cc.promote.b_2();
    splashAd.a(activity, "YOUR_MOPUB_SPLASH_AD_UNIT_ID", new com.cc.promote.i.b_2() {
      @Override
      public void a(com.cc.promote.b_2.a_2 ad) {

      }

      @Override
      public void b(com.cc.promote.b_2.a_2 ad) {

      }

      @Override
      public void c(com.cc.promote.b_2.a_2 ad) {
        release();
      }

      @Override
      public void d(com.cc.promote.b_2.a_2 ad) {
        release();
      }
    });
  }

  private void release() {
    if (splashAd != null) {
      splashAd.b();
      splashAd = null;
    }
  }

  public void show(Context context) {
    if (splashAd != null && splashAd.a()) {
      splashAd.a(context);
    }
  }


  private static final class InstanceHolder {

    private static final SplashAdManager INSTANCE = new SplashAdManager();
  }
}
