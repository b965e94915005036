/*
 * Shows a Facebook NativeBannerAd as a banner for the CustomEventBanner flow. loadBanner reads
 * layout and size from local extras and starts a load by bid payload or by placement, with this
 * object as the listener. onAdLoaded then calls inflateAd, which builds a fresh NativeAdLayout,
 * fills the title, body and call-to-action text, adds an icon MediaView and, when the layout has a
 * container for it, an AdOptionsView, and registers the views. The stored banner listener receives
 * the view or a failure code, and onInvalidate detaches the layout and destroys the ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.b.a_2;
import com.cc.promote.m.c_2;
import com.cc.promote.m.f;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.mopub.common.util.Views;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacebookNativeBannerWrapper extends CustomEventBanner implements NativeAdListener {

    private static final String PLACEMENT_ID_KEY = "placement_id";
    private final static String TAG = "FacebookNativeBannerWrapper";
    /**
     * -1 equals MATCH_PARENT, so the default width fills the parent; loadBanner overwrites the
     * height before reading extras.
     */
    private int mWidth = -1, mHeight = -1;
    private int mLayoutId = a_2.b_2.native_admob_banner;
    private Context mContext;
    private NativeBannerAd mNativeBannerAd;
    private NativeAdLayout mNativeAdLayout;
    private CustomEventBannerListener mBannerListener;

    private String getServerAdUnitId(Map<String, String> serverExtras) {
        return f.a(serverExtras, PLACEMENT_ID_KEY, "");
    }

    private String getServerBidPayload(Map<String, String> serverExtras) {
        return f.a(serverExtras, "adm", "");
    }

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.mContext = context;
        this.mBannerListener = customEventBannerListener;
        // This is set before checkLocalExtras so that an adHeight extra takes precedence.
        this.mHeight = c_2.a(mContext, 50);
        checkLocalExtras(localExtras);
        String pid = getServerAdUnitId(serverExtras);
        // An empty placement id fails with ADAPTER_CONFIGURATION_ERROR before any SDK object
        // exists.
        if (TextUtils.isEmpty(pid)) {
            Log.e(TAG, "Placement ID is null or empty.");
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // When this check fails, the load ends with INTERNAL_ERROR.
        if (!com.cc.promote.g.a_2.a(mContext)) {
            Log.d(TAG, "Facebook client not install.");
            mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
        try {
            String bidPayload = getServerBidPayload(serverExtras);
            // The SDK ad gets the application context, while mContext is kept for view inflation;
            // the listener is attached before the load starts.
            mNativeBannerAd = new NativeBannerAd(mContext.getApplicationContext(), pid);
            mNativeBannerAd.setAdListener(this);
            if (TextUtils.isEmpty(bidPayload)) {
                // Without a bid payload the placement is loaded from the waterfall
                mNativeBannerAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
            } else {
                mNativeBannerAd.loadAdFromBid(bidPayload, NativeAdBase.MediaCacheFlag.ALL);
            }
        } catch (Throwable t) {
            // Any throwable during construction or load start is reported as NETWORK_NO_FILL.
            t.printStackTrace();
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    /**
     * facebookLayoutId takes priority over LayoutId, and there is no ad-choices position or cover
     * listener here. Values are cast to Integer before loadBanner's try block, so a value of
     * another type throws to the caller.
     */
    private void checkLocalExtras(Map<String, Object> localExtras) {
        if (localExtras != null) {
            if (localExtras.containsKey("facebookLayoutId")) {
                mLayoutId = (Integer) localExtras.get("facebookLayoutId");
            } else if (localExtras.containsKey("LayoutId")) {
                mLayoutId = (Integer) localExtras.get("LayoutId");
            }
            if (localExtras.containsKey("adWidth")) {
                mWidth = (Integer) localExtras.get("adWidth");
            }
            if (localExtras.containsKey("adHeight")) {
                mHeight = (Integer) localExtras.get("adHeight");
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // The layout is removed from its parent first and then cleared so repeated calls skip it;
        // after that the ad is unregistered and destroyed.
        if (mNativeAdLayout != null) {
            Views.removeFromParent(mNativeAdLayout);
            mNativeAdLayout = null;
        }
        if (mNativeBannerAd != null) {
            mNativeBannerAd.unregisterView();
            mNativeBannerAd.destroy();
        }
    }

    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        // Returns true only for a non-null, non-empty placement_id.
        final String pid = serverExtras.get(PLACEMENT_ID_KEY);
        return (pid != null && pid.length() > 0);
    }

    private View layoutInflater() {
        View view = null;
        try {
            // mNativeAdLayout is passed as the root with attachToRoot false, so the inflated view
            // gets layout params from it without being attached; inflateAd must create the layout
            // before this call. Failures return null.
            view = LayoutInflater.from(mContext).inflate(mLayoutId, mNativeAdLayout, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return view;
    }

    private View inflateAd() {
        // Clears any earlier registration, since each call makes a new NativeAdLayout.
        mNativeBannerAd.unregisterView();
        mNativeAdLayout = new NativeAdLayout(mContext);
        View adView = layoutInflater();
        if (adView == null) return null;
        try {
            View btnAction = adView.findViewById(a_2.a_3.admob_native_btn);
            TextView tvDescription = (TextView) adView.findViewById(a_2.a_3.admob_native_desc);
            TextView tvTitle = (TextView) adView.findViewById(a_2.a_3.admob_native_title);
            ImageView ivAdSign = (ImageView) adView.findViewById(a_2.a_3.admob_native_ad_sign);
            // An AdOptionsView is added only when the layout has this container.
            FrameLayout layoutChoicesContainer = (FrameLayout) adView.findViewById(a_2.a_3.ad_choices_container);
            // Throws when the icon container is missing; the catch returns null, and onAdLoaded
            // then reports INTERNAL_ERROR.
            MediaView ivIcon = addIconMediaView(adView);
            if (ivAdSign != null) ivAdSign.setVisibility(View.VISIBLE);
            if (tvTitle != null) tvTitle.setText(mNativeBannerAd.getAdvertiserName());
            if (tvDescription != null) tvDescription.setText(mNativeBannerAd.getAdBodyText());
            if (btnAction instanceof TextView) ((TextView) btnAction).setText(mNativeBannerAd.getAdCallToAction());
            if (layoutChoicesContainer != null) {
                AdOptionsView adChoicesView = new AdOptionsView(mContext, mNativeBannerAd, mNativeAdLayout);
                layoutChoicesContainer.addView(adChoicesView);
            }
            // Replaces the params from inflation with mWidth by mHeight.
            mNativeAdLayout.addView(adView, new FrameLayout.LayoutParams(mWidth, mHeight));
            // Only the action button becomes clickable; when there is no button, the list is
            // empty.
            List<View> allClickableViews = clickableViews(tvTitle, tvDescription, ivIcon, btnAction);
            // Registers the whole ad view, with the icon as its media view.
            mNativeBannerAd.registerViewForInteraction(adView, ivIcon, allClickableViews);
            return mNativeAdLayout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private List<View> clickableViews(TextView tvTitle, TextView tvDes, MediaView ivIcon, View btnAction) {
        List<View> clickableViews = new ArrayList<View>();
        if (btnAction != null) clickableViews.add(btnAction);
        return clickableViews;
    }

    private MediaView addIconMediaView(View adView) {
        FrameLayout layoutIconContainer = (FrameLayout) adView.findViewById(a_2.a_3.ad_icon_container);
        if (layoutIconContainer == null) throw new NullPointerException("Please define icon MediaView container");
        MediaView iconMediaView = new MediaView(mContext);
        // The new MediaView fills the icon container, and both are made visible.
        layoutIconContainer.addView(iconMediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        iconMediaView.setVisibility(View.VISIBLE);
        layoutIconContainer.setVisibility(View.VISIBLE);
        return iconMediaView;
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
        Log.d(TAG, "Media downloaded");
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e(TAG, "Ad failed to load: " + adError.getErrorMessage());
        // Every SDK error is reported as INTERNAL_ERROR.
        mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e(TAG, "Ad loaded");
        // Views are built only after the ad has loaded, since they read its text assets; a null
        // result becomes INTERNAL_ERROR.
        View v = inflateAd();
        if (v != null) {
            mBannerListener.onBannerLoaded(v);
        } else {
            mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.d(TAG, "Ad clicked");
        // Forwards the SDK click to the banner listener.
        mBannerListener.onBannerClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.d(TAG, "Ad impression");
    }

}
