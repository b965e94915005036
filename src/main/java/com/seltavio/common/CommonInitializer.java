package com.seltavio.common;

import android.content.Context;

import com.seltavio.pushups.util.ActivityHelper;

public class CommonInitializer {

    private CommonInitializer() {
    }

    /**
     * The start-up work, in the four parts that AdMobActivity also runs one by one when this class
     * can't be loaded.
     */
    public static void init(Context context) {
        ActivityHelper.storeAppContext(context);
        ActivityHelper.applyStoredLanguage(context);
        ActivityHelper.startCrashReporting(context);
        ActivityHelper.installCrashHandler(context);
    }
}
