/*
 * Writes a throwable and its stack trace to the Android error log.
 */
package com.seltavio.common;

import android.util.Log;

public class ErrorLogger {

    public static void logError(Throwable e) {
        Log.e("ErrorLogger", "Error", e);
    }
}
