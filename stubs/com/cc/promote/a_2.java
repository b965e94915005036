// Stand-in for the promotion SDK's native ad loader, which can't be had here: it loads no ad and
// tells the listener that none came.
package com.cc.promote;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public class a_2 {

    public void a(Activity activity, String adUnitId, Map<String, Object> config, ViewGroup container,
                  com.cc.promote.e.a_2 listener) {
        listener.b();
    }
}
