package com.seltavio.pushups.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts views below the status bar, which the full-screen layouts draw under.
 */
public class LayoutUtils {

    /**
     * The status bar height in pixels, or 0 when the system does not name one.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void setTopMargin(View view, int px) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = px;
        view.setLayoutParams(params);
    }
}
