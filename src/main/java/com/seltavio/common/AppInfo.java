/*
 * Reads the app's own version name from the package manager.
 */
package com.seltavio.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * Empty when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for no extra package details beyond the basic info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
