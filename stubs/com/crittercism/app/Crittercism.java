// Stand-in for the Crittercism crash reporter, which can't be had here: starting it does nothing.
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

    public static void initialize(Context context, String appId) {
    }
}
