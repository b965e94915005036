/*
 * Base activity that applies the stored language on creation, optionally owns an AdsManager, and
 * passes pause and resume on to a DialogTracker. Subclasses call setContentView and then test
 * fallbackMode. When inflation throws, an error dialog is shown, and onResume and onPause skip the
 * ad and dialog work. registerDialog needs onCreate to have run, since the tracker is created
 * there.
 */
package com.seltavio.pushups;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.seltavio.ads.AdsManager;
import com.seltavio.common.DialogTracker;
import com.seltavio.common.ErrorDialog;
import com.seltavio.common.LocaleHelper;
import com.seltavio.pushups.util.PreferenceStore;

public abstract class AppCompatLanguageActivity extends AppCompatActivity {
    private DialogTracker dialogTracker;

    // Set when the layout could not be inflated; lifecycle work is skipped then.
    protected boolean fallbackMode;
    protected AdsManager adsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before the subclasses here call setContentView, so their
        // views are inflated after the locale is applied.
        LocaleHelper.setLocale(this, PreferenceStore.getLanguage(this));
        if (shouldShowAds()) {
            adsManager = new AdsManager(this);
        }
        dialogTracker = new DialogTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fallbackMode) return;
        if (shouldShowAds()) {
            adsManager.scheduleLoad();
        }
        dialogTracker.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fallbackMode) return;
        if (shouldShowAds()) {
            adsManager.removeAds();
        }
        dialogTracker.pause();
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (Exception e) {
            e.printStackTrace();
            fallbackMode = true;
            new ErrorDialog(this).show();
        }
    }

    protected void registerDialog(Dialog dialog) {
        dialogTracker.register(dialog);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // A null intent is replaced with an empty one. Any exception from starting the
            // activity is dropped, so a failed start does nothing.
            if (intent == null) {
                intent = new Intent();
            }
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    /**
     * When overridden to return false, adsManager stays null and is never touched.
     */
    protected boolean shouldShowAds() {
        return true;
    }

}
