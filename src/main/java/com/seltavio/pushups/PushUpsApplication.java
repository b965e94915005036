/*
 * Sets up the application: MultiDex is installed in attachBaseContext before onCreate runs.
 * onCreate then starts Crashlytics through Fabric and the common initializer, and installs
 * CrashHandler as the default uncaught-exception handler.
 */
package com.seltavio.pushups;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.seltavio.common.CommonInitializer;

import io.fabric.sdk.android.Fabric;

public class PushUpsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        CommonInitializer.init(this);

        // The instanceof check stops a second CrashHandler from being installed when one is
        // already the default.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
