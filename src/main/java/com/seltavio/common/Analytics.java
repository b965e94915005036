/*
 * Reports usage by writing one debug log line for each screen, event, action or exception under
 * the tag Analytics. The Context that each method takes is not read, and nothing leaves the device
 * log.
 */
package com.seltavio.common;

import android.content.Context;
import android.util.Log;

/**
 * Usage tracking. Screens, events, actions and exceptions are written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void sendScreen(Context context, String screen) {
        Log.d(TAG, "screen: " + screen);
    }

    /**
     * A null label or value is written as the text "null" by the string concatenation.
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public static void sendAction(Context context, String action) {
        Log.d(TAG, "action: " + action);
    }

    /**
     * The throwable goes to Log.d, so its stack trace is logged; fatal only adds a marker to the
     * message.
     */
    public static void sendException(Context context, String tag, Throwable e, boolean fatal) {
        Log.d(TAG, "exception in " + tag + (fatal ? " (fatal)" : ""), e);
    }
}
