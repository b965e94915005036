/*
 * Shows an instruction screen whose OK button finishes this activity and opens Now2Activity, while
 * the back key finishes it and opens MainActivity. Like Now2Activity, it refreshes the widget when
 * it is destroyed and reports a screen view when it starts.
 */
package com.seltavio.pushups;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.seltavio.common.Analytics;
import com.seltavio.common.DisplayUtils;
import com.seltavio.pushups.util.LayoutUtils;

public class NowActivity extends AppCompatLanguageActivity {

    private Button okButton;

    public int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.now);
        // With fallbackMode set, okButton is never bound, so the OK button does nothing.
        if (fallbackMode) {
            return;
        }

        RelativeLayout tips = (RelativeLayout) findViewById(R.id.tip);
        int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
        // Posted so the tip panel, once attached, sits 20 dp below the status bar.
        tips.post(() -> LayoutUtils.setTopMargin(tips, statusBarHeight + DisplayUtils.dpToPx(this, 20.0F)));

        initViews();
        bindListeners();

        Log.d("View", "Now2");

        index = 0;
    }

    protected void initViews() {
        okButton = (Button) findViewById(R.id.now_btn_ok);
    }

    protected void bindListeners() {
        okButton.setOnClickListener(okClickListener);
    }

    View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NowActivity.this, Now2Activity.class);
            // Finishing before starting keeps this screen out of the back stack.
            NowActivity.super.finish();
            startActivity(intent);
        }
    };

    @Override
    protected void onDestroy() {
        // Updates the home screen widget before the activity is torn down.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, manager);
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            super.finish();
            startActivity(intent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreen(this, "NowActivity");
    }
}
