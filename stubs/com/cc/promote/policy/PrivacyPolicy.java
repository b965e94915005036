// Stand-in for the promotion SDK's privacy policy page, which can't be had here: it shows the
// title and opens the policy address in the browser.
package com.cc.promote.policy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class PrivacyPolicy {

    /**
     * The colours, the contact address and the EU address belong to the SDK's own page and are
     * not used here.
     */
    public static void show(Activity activity, String title, int titleColor, int barColor, String email,
                            String euUrl, String url) {
        Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
