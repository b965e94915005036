/*
 * Each action builds an implicit Intent and starts it from the activity held since construction:
 * plain text offered through a chooser, a mail draft whose subject names the app and its version,
 * and a web page view.
 */
package com.seltavio.pushups;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.seltavio.common.AppInfo;

/**
 * The options screen's share, feedback and localization help actions.
 */
public class ShareHelper {
    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        // createChooser makes the system show the picker each time instead of going straight to a
        // remembered default app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.page02facebook)));
    }

    public void sendFeedback() {
        // ACTION_SENDTO with a mailto URI lets only mail apps take it; the subject is the app
        // name, one space, then the version name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " "
                + AppInfo.getVersionName(activity));
        activity.startActivity(intent);
    }

    public void openLocalizationHelp() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://pushups.example/website/app/language/localization.html")));
    }
}
