package com.seltavio.pushups;

import android.content.Context;

import com.seltavio.common.Analytics;
import com.seltavio.common.ErrorLogger;

/**
 * Reports an uncaught exception, then hands it to the handler that was the default before, which
 * ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        ErrorLogger.logError(e);
        Analytics.sendException(context, "CrashHandler", e, true);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
