package com.seltavio.common;

import android.content.Context;

public class DisplayUtils {

    /**
     * Rounds to the nearest pixel for the display density.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
