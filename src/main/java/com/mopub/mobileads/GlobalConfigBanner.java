/*
 * Uses a banner load request to carry configuration: the server extras are turned into JSON and
 * handed, with the context, to a_2.j, then any non-null listener gets NO_FILL, so this class never
 * delivers a banner view.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.cc.promote.f.a_2;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

import org.json.JSONObject;

public class GlobalConfigBanner extends CustomEventBanner {
    private final String TAG = "GlobalConfigBanner";

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        if (serverExtras != null) {
            try {
                JSONObject jsonObject = new JSONObject(serverExtras);
                a_2.j(context, jsonObject.toString());
                MoPubLog.log(MoPubLog.AdLogEvent.CUSTOM, "request global config: " + jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (customEventBannerListener != null) {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
        }
    }

    @Override
    protected void onInvalidate() {

    }
}
