package com.seltavio.pushups.util;

import android.app.Activity;

import com.seltavio.ads.SplashAdManager;
import com.seltavio.common.AppContextHolder;
import com.seltavio.common.LocaleHelper;
import com.seltavio.pushups.CrashHandler;

/**
 * The start-up steps, one at a time, for when CommonInitializer can't be loaded.
 */
public class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Keeps the application context for the classes that read it from AppContextHolder.
     */
    public static void setupFirst(Activity activity) {
        AppContextHolder.getInstance().setContext(activity.getApplicationContext());
    }

    public static void setupSecond(Activity activity) {
        LocaleHelper.setLocale(activity, PreferenceStore.getLanguage(activity));
    }

    public static void setupThird(Activity activity) {
        SplashAdManager.getInstance().load(activity);
    }

    public static void setupFourth(Activity activity) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(activity));
        }
    }
}
