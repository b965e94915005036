/*
 * Adapts a Facebook NativeAd into a banner for the CustomEventBanner flow. loadBanner reads the
 * layout, size, ad-choices position and a cover listener from local extras, then starts a load by
 * bid payload or by placement, with this object as the SDK listener. When the SDK calls
 * onAdLoaded, inflateAd inflates the layout into a fresh NativeAdLayout, fills the text fields,
 * adds icon and cover MediaViews and an AdOptionsView, and registers the views for interaction.
 * The result or a failure code goes to the banner listener stored by loadBanner, so loadBanner
 * must run before any callback. onInvalidate detaches the layout and destroys the ad.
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
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.mopub.common.util.Views;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacebookNativeBanner extends CustomEventBanner implements NativeAdListener {
    private static final String PLACEMENT_ID_KEY = "placement_id";
    private final static String TAG = "FacebookNativeBanner";
    /**
     * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so without an adWidth extra the ad view fills
     * its parent's width; loadBanner overwrites the height before extras are read.
     */
    private int mWidth = -1, mHeight = -1;
    /**
     * -1 means no adChoicePosition extra was given; inflateAd treats it the same as 1, the top-end
     * corner.
     */
    private int mAdChoicePosition = -1;
    /**
     * Layout resource inflated for the ad; the facebookLayoutId or LayoutId local extra replaces
     * it.
     */
    private int mLayoutId = a_2.b_2.native_admob_banner;
    private Context mContext;
    /**
     * Optional object from the coverSizeListener extra; inflateAd hands it the cover MediaView.
     */
    private com.cc.promote.j.a_2 mAdCoverSizeListener;
    private NativeAd mNativeAd;
    /**
     * Root view given to the banner listener; rebuilt on every inflateAd and removed in
     * onInvalidate.
     */
    private NativeAdLayout mNativeAdLayout;
    private CustomEventBannerListener mBannerListener;

    private String getServerAdUnitId(Map<String, String> serverExtras) {
        return f.a(serverExtras, PLACEMENT_ID_KEY, "");
    }

    /**
     * An empty result makes loadBanner load by placement instead of from a bid.
     */
    private String getServerBidPayload(Map<String, String> serverExtras) {
        return f.a(serverExtras, "adm", "");
    }

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mContext = context;
        mBannerListener = customEventBannerListener;
        // The default height is set before checkLocalExtras runs, so an adHeight extra can replace
        // it.
        mHeight = c_2.a(mContext, 50);
        checkLocalExtras(localExtras);
        String pid = getServerAdUnitId(serverExtras);
        // An empty placement id ends the load with ADAPTER_CONFIGURATION_ERROR before any SDK
        // object is made.
        if (TextUtils.isEmpty(pid)) {
            Log.e(TAG, "Placement ID is null or empty.");
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // When this check fails the load ends with INTERNAL_ERROR and no NativeAd is created.
        if (!com.cc.promote.g.a_2.a(mContext)) {
            Log.e(TAG, "Facebook client not install.");
            mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
        try {
            String bidPayload = getServerBidPayload(serverExtras);
            // The SDK ad gets the application context, while mContext, the caller's context, is
            // kept for inflating views; the listener is set before loading so onAdLoaded and
            // onError reach this object.
            mNativeAd = new NativeAd(mContext.getApplicationContext(), pid);
            mNativeAd.setAdListener(this);
            if (TextUtils.isEmpty(bidPayload)) {
                // Without a bid payload the placement is loaded from the waterfall
                mNativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
            } else {
                mNativeAd.loadAdFromBid(bidPayload, NativeAdBase.MediaCacheFlag.ALL);
            }
        } catch (Throwable t) {
            // Any throwable while creating the ad or starting its load is reported as
            // NETWORK_NO_FILL instead of propagating to the caller.
            t.printStackTrace();
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    /**
     * facebookLayoutId wins over LayoutId when both are present, and a null map keeps every
     * default. Values are cast directly, so each must be an Integer, or the listener type for
     * coverSizeListener; this runs before loadBanner's try block, so a ClassCastException reaches
     * the caller.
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
            if (localExtras.containsKey("adChoicePosition")) {
                mAdChoicePosition = (Integer) localExtras.get("adChoicePosition");
            }
            if (localExtras.containsKey("coverSizeListener")) {
                mAdCoverSizeListener = (com.cc.promote.j.a_2) localExtras.get("coverSizeListener");
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // The layout is detached before the ad is unregistered and destroyed, and the field is
        // cleared so a later call skips this step.
        if (mNativeAdLayout != null) {
            Views.removeFromParent(mNativeAdLayout);
            mNativeAdLayout = null;
        }
        if (mNativeAd != null) {
            mNativeAd.unregisterView();
            mNativeAd.destroy();
        }
    }

    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        // Returns true only for a non-null, non-empty placement_id value.
        final String pid = serverExtras.get(PLACEMENT_ID_KEY);
        return (pid != null && pid.length() > 0);
    }

    private View layoutInflater() {
        View view = null;
        try {
            // Inflating with no parent drops the root's own layout params, so inflateAd supplies
            // mWidth by mHeight. Any failure, such as a missing resource, yields null, which
            // onAdLoaded turns into INTERNAL_ERROR.
            view = LayoutInflater.from(mContext).inflate(mLayoutId, null, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return view;
    }

    private List<View> clickableViews(TextView tvTitle, TextView tvDes, MediaView ivIcon, MediaView ivCover, View btnAction) {
        // Both branches add only btnAction, so the result is a list holding just the button, or an
        // empty list; title, description, icon and cover are not added here.
        List<View> clickableViews = new ArrayList<View>();
        if (ivCover != null) {
            if (btnAction != null) {
                clickableViews.add(btnAction);
            }
        } else {
            if (btnAction != null) {
                clickableViews.add(btnAction);
            }
        }
        return clickableViews;
    }

    private void fixedDisableMediaViewClick(MediaView mediaView) {
        // Clears the click listener on each direct child of the MediaView; any exception is
        // printed and ignored.
        try {
            for (int i = 0; i < mediaView.getChildCount(); i++) {
                View child = mediaView.getChildAt(i);
                if (child != null) child.setOnClickListener(null);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    private View inflateAd() {
        // Drops any earlier view registration before a new tree is built, since each call creates
        // a new NativeAdLayout.
        mNativeAd.unregisterView();
        mNativeAdLayout = new NativeAdLayout(mContext);
        View adView = layoutInflater();
        // A failed inflation returns null before any SDK view is made.
        if (adView == null) return null;
        try {
            TextView tvTitle = (TextView) adView.findViewById(a_2.a_3.admob_native_title);
            TextView tvDescription = (TextView) adView.findViewById(a_2.a_3.admob_native_desc);
            View btnAction = adView.findViewById(a_2.a_3.admob_native_btn);
            // addIconMediaView throws when the icon container is missing; the catch below turns
            // that into a null return, so onAdLoaded reports INTERNAL_ERROR.
            MediaView ivIcon = addIconMediaView(adView);
            MediaView ivCover = addCoverMediaView(adView);

            // ivCover is null when the layout has no cover container; it is passed anyway, along
            // with -1, -1.
            if(mAdCoverSizeListener != null){
                mAdCoverSizeListener.a(ivCover, -1, -1);
            }

            ImageView ivAdSign = (ImageView) adView.findViewById(a_2.a_3.admob_native_ad_sign);
            if (ivAdSign != null) ivAdSign.setVisibility(View.VISIBLE);
            if (tvTitle != null) tvTitle.setText(mNativeAd.getAdvertiserName());
            if (tvDescription != null) tvDescription.setText(mNativeAd.getAdBodyText());
            if (btnAction instanceof TextView) ((TextView) btnAction).setText(mNativeAd.getAdCallToAction());
            // The ad view is sized by mWidth and mHeight inside the NativeAdLayout; with the
            // default width of -1 it matches the parent's width.
            mNativeAdLayout.addView(adView, new FrameLayout.LayoutParams(mWidth, mHeight));
            // The options view is layered over the ad view in the same NativeAdLayout, and
            // mAdChoicePosition picks its corner.
            AdOptionsView adOptionsView = new AdOptionsView(mContext, mNativeAd, mNativeAdLayout);
            FrameLayout.LayoutParams adOptionsLayoutParams = new FrameLayout.LayoutParams(c_2.a(mContext, 20), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Example: with no adChoicePosition extra the value stays -1, which like 1 gives
            // top-end; 3 gives bottom-start; any value outside -1 to 3 leaves the params' default
            // gravity.
            switch (mAdChoicePosition) {
                case 0:
                    adOptionsLayoutParams.gravity = Gravity.TOP | Gravity.START;
                    break;
                case -1:
                case 1:
                    adOptionsLayoutParams.gravity = Gravity.TOP | Gravity.END;
                    break;
                case 2:
                    adOptionsLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
                    break;
                case 3:
                    adOptionsLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
                    break;
                default:
                    break;
            }
            mNativeAdLayout.addView(adOptionsView, adOptionsLayoutParams);
            List<View> clickableViews = clickableViews(tvTitle, tvDescription, ivIcon, ivCover, btnAction);
            // With a cover, it is registered as the media view alongside the icon; otherwise only
            // the icon and the clickable list are registered.
            if (ivCover != null) {
                mNativeAd.registerViewForInteraction(adView, ivCover, ivIcon, clickableViews);
            } else {
                mNativeAd.registerViewForInteraction(adView, ivIcon, clickableViews);
            }
            return mNativeAdLayout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The new MediaView fills the icon container, and the plain ImageView, if present, is hidden
     * so only the SDK view shows.
     */
    private MediaView addIconMediaView(View adView) {
        ImageView ivIcon = (ImageView) adView.findViewById(a_2.a_3.admob_native_icon);
        FrameLayout layoutIconContainer = (FrameLayout) adView.findViewById(a_2.a_3.ad_icon_container);
        if (layoutIconContainer == null) throw new NullPointerException("Please define icon MediaView container");
        MediaView iconMediaView = new MediaView(mContext);
        layoutIconContainer.addView(iconMediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (ivIcon != null) ivIcon.setVisibility(View.GONE);
        iconMediaView.setVisibility(View.VISIBLE);
        layoutIconContainer.setVisibility(View.VISIBLE);
        return iconMediaView;
    }

    private MediaView addCoverMediaView(View adView) {
        ImageView ivCover = (ImageView) adView.findViewById(a_2.a_3.admob_native_cover);
        FrameLayout layoutCoverContainer = (FrameLayout) adView.findViewById(a_2.a_3.ad_cover_container);
        // Unlike the icon container, a missing cover container is allowed and yields null.
        if (layoutCoverContainer == null) return null;
        MediaView coverMediaView = new MediaView(mContext);
        layoutCoverContainer.addView(coverMediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (ivCover != null) ivCover.setVisibility(View.GONE);
        coverMediaView.setVisibility(View.VISIBLE);
        return coverMediaView;
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
        Log.d(TAG, "onMediaDownloaded");
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e(TAG, "Ad failed to load: " + adError.getErrorMessage());
        // Every SDK error is reported as INTERNAL_ERROR.
        mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Views are built only once the SDK reports a loaded ad, because the text fields read its
        // assets.
        View v = inflateAd();
        if (v != null) {
            mBannerListener.onBannerLoaded(v);
        } else {
            mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.e(TAG, "Ad Clicked");
        // Forwards the SDK click to the banner listener.
        mBannerListener.onBannerClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

}
