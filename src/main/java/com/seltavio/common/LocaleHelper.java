package com.seltavio.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.seltavio.pushups.util.PreferenceStore;

import java.util.Locale;

public class LocaleHelper {
    /**
     * In the order of R.array.languages.
     */
    private static final String[] LANGUAGES = {"en", "de", "es", "fr", "it", "pt", "ru", "ja", "ko", "zh"};

    /**
     * Index -1 (no choice stored) leaves the system language.
     */
    public static void setLocale(Context context, int index) {
        if (index < 0 || index >= LANGUAGES.length) {
            return;
        }
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        // The field, unlike setLocale, exists on every API level down to minSdk 16.
        config.locale = new Locale(LANGUAGES[index]);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void applyLanguage(Context context, int index) {
        PreferenceStore.setLanguage(context, index);
        setLocale(context, index);
    }
}
