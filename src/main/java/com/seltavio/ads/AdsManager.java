/*
 * Loads a native ad into the activity's R.id.ad frame. scheduleLoad looks up and caches that
 * container, then posts message 0 to a handler with a 100 ms delay. The handler calls loadAd,
 * which builds a config map and passes it, with the cached container and an empty callback, to
 * nativeAdManager. removeAds cancels a pending message and clears the container's views. The
 * handler holds the manager weakly, so if the manager has been collected, the delayed load becomes
 * a logged error and an analytics event.
 */
package com.seltavio.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltavio.common.Analytics;
import com.seltavio.common.AppContextHolder;
import com.seltavio.common.DisplayUtils;
import com.seltavio.pushups.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AdsManager {

  private final static String mopubAdId = "YOUR_MOPUB_NATIVE_AD_UNIT_ID";
  /**
   * Built with the constructing thread's Looper, so delayed loads run on that thread; AdsManager
   * has to be created on a Looper thread such as the main thread.
   */
  private final AdLoadHandler handler = new AdLoadHandler(this);
  private Activity activity;
  private com.cc.promote.a_2 nativeAdManager;
  private FrameLayout adContainer;

  public AdsManager(Activity activity) {
    this.activity = activity;
    nativeAdManager = new com.cc.promote.a_2();
  }

  /**
   * Also stores the lookup in adContainer, which loadAd and removeAds read; until scheduleLoad has
   * run, that field is null.
   */
  private ViewGroup findAdContainer() {
    adContainer = (FrameLayout) activity.findViewById(R.id.ad);
    return adContainer;
  }

  public void removeAds() {
    // Only message 0 is used, so this cancels a load still waiting out its 100 ms delay.
    handler.removeMessages(0);
    if (adContainer != null) {
      adContainer.removeAllViews();
    }
  }

  public void scheduleLoad() {
    // Without an ad frame in the current layout, nothing is scheduled and loadAd never runs.
    if (findAdContainer() == null) return;
    handler.sendEmptyMessageDelayed(0, 100);
  }

  /**
   * Uses the container cached by scheduleLoad rather than looking it up again.
   */
  public void loadAd() {
    Log.d("Ads", "Check ad");
    Map<String, Object> config = new HashMap<>();
    config.put("adHeight", DisplayUtils.dpToPx(activity, 66.0F));
    config.put("LayoutId", R.layout.native_ad);
    config.put("adChoicePosition", 1);
    config.put("adMopubId", mopubAdId);
    nativeAdManager.a(activity, mopubAdId, config, adContainer, new com.cc.promote.e.a_2() {
      @Override
      public void a() {
      }

      @Override
      public void b() {
      }
    });
  }

  private static class AdLoadHandler extends Handler {

    WeakReference<AdsManager> managerRef;
    public AdLoadHandler(AdsManager manager) {
      managerRef = new WeakReference<>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      AdsManager manager = managerRef.get();
      if (manager == null) {
        Log.e("AdsManager", "Manager is recycled");
        Analytics.sendEvent(AppContextHolder.getInstance().getContext(), "Error", "LoadAd", "ManagerDestroyed", 0L);
        return;
      }
      manager.loadAd();

    }
  }
}
