// Stand-in for the promotion SDK's splash ad, which can't be had here: it loads no ad, tells the
// listener that none came and never has one to show.
package com.cc.promote;

import android.app.Activity;
import android.content.Context;

public class b_2 {

    /** The splash ad that a listener hears about. */
    public static class a_2 {
    }

    public void a(Activity activity, String adUnitId, com.cc.promote.i.b_2 listener) {
        listener.c(new a_2());
    }

    /** Whether an ad is ready to show. */
    public boolean a() {
        return false;
    }

    public void a(Context context) {
    }

    /** Releases the ad. */
    public void b() {
    }
}
