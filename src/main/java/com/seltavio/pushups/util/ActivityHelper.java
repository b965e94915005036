package com.seltavio.pushups.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.seltavio.common.AppContextHolder;
import com.seltavio.common.LocaleHelper;
import com.seltavio.pushups.CrashHandler;

import io.fabric.sdk.android.Fabric;

/**
 * The parts of CommonInitializer.init, for when CommonInitializer can't be loaded.
 */
public class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Keeps the application context for the classes that read it from AppContextHolder.
     */
    public static void storeAppContext(Context context) {
        AppContextHolder.getInstance().setContext(context.getApplicationContext());
    }

    /**
     * The stored language, also for the texts made outside activities (reminders, the widget).
     */
    public static void applyStoredLanguage(Context context) {
        LocaleHelper.setLocale(context.getApplicationContext(), PreferenceStore.getLanguage(context));
    }

    /**
     * Crash reporting.
     */
    public static void startCrashReporting(Context context) {
        Fabric.with(context.getApplicationContext(), new Crashlytics());
    }

    /**
     * The crash handler, once: one that the application or the launcher installed stays.
     */
    public static void installCrashHandler(Context context) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
        }
    }
}
