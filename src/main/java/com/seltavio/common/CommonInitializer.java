package com.seltavio.common;

import android.content.Context;

public class CommonInitializer {

    private CommonInitializer() {
    }

    /**
     * Stores the application context in AppContextHolder.
     */
    public static void init(Context context) {
        AppContextHolder.getInstance().setContext(context.getApplicationContext());
    }
}
