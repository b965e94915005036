/*
 * Shows the end-of-workout screen: a progress bar derived from the latest training record's target
 * and count, plus a splash ad from SplashAdManager. The record button and the back key both lead
 * to ChartActivity, but the record button may first show a reminder prompt. Answering that prompt
 * records in PreferenceStore and the alarm settings that it was seen, and either opens
 * ReminderSettingsActivity or continues to the chart. The home screen widget is refreshed when the
 * screen is destroyed.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.seltavio.ads.SplashAdManager;
import com.seltavio.common.AutoBgButton;
import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

public class ExitActivity extends AppCompatLanguageActivity {

    private Button recordButton;

    private ProgressBar progressBar;
    /**
     * Target of the latest training record; stays 0 when there is none.
     */
    private int target;

    View.OnClickListener recordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The alarm settings are read again on every tap, so changes made in the dialog are
            // seen on the next one.
            TrainingRecord record = RecordDatabase.getInstance().getAlarmSettings(
                    ExitActivity.this);
            // The reminder prompt appears only while the alarm is turned off, the alarm prompt
            // is on, and it has not been answered before.
            if (record.getTurnOn() == 0 && PreferenceStore.isAlarmPrompt(ExitActivity.this)
                    && PreferenceStore.isFirstRemind(ExitActivity.this)) {

                showReminderDialog();
            } else {

                // Without the prompt, the tap goes straight to the chart and closes this screen.
                Intent i = new Intent(ExitActivity.this, ChartActivity.class);
                finish();
                startActivity(i);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.exit);
        if (fallbackMode) {
            return;
        }
        RelativeLayout rel = (RelativeLayout) findViewById(R.id.tip);

        int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
        rel.post(() -> LayoutUtils.setTopMargin(rel, statusBarHeight));

        bindViews();
        setListeners();

        RecordDatabase database = RecordDatabase.getInstance();
        WorkoutRecord r = database.getLatestRecord(this,WorkoutType.TRAINING);
        // With no training record the progress bar keeps its layout value.
        if (r != null) {
            target = r.getTarget();
            int count = r.getNum();
            // Progress is 100 when target is a nonzero multiple of 3 and the level is at
            // most target / 3, for example 6 with level 2. It is 25 on a multiple of 3 with
            // a nonzero count. Otherwise it is 0, 33 or 66, for example 4 → 33 and 5 → 66.
            if (target != 0 && (target % 3 == 0)&& PreferenceStore.getLevel(this,1) <= (target/3)){
                progressBar.setProgress(100);
            } else if ((target % 3 == 0)&& count != 0){
                progressBar.setProgress(25);
            } else {
                progressBar.setProgress(target % 3 * 33);
            }
        }
        // The splash ad is requested on every creation, after the views are filled in.
        showSplashAd();
    }



    protected void bindViews() {
        recordButton = (Button) findViewById(R.id.exit_btn_record);

        progressBar = (ProgressBar) findViewById(R.id.progress01);
    }

    protected void setListeners() {
        recordButton.setOnClickListener(recordListener);
    }

    private void showSplashAd() {
        SplashAdManager.getInstance().show(this);
    }

    @Override
    protected void onDestroy() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, widgetManager);

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back leads to the chart instead of the previous screen, and this screen closes.
            Intent i = new Intent(this, ChartActivity.class);
            finish();
            startActivity(i);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Yes turns the alarm on and opens ReminderSettingsActivity; no switches the prompt off and
     * opens the chart. Both mark the reminder as answered and close this screen.
     */
    public void showReminderDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        registerDialog(dialog);
        dialog.getWindow().setContentView(R.layout.alamr_dialog);
        AutoBgButton btn = (AutoBgButton) dialog.findViewById(R.id.yes);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(ExitActivity.this, ReminderSettingsActivity.class);
                // Marks the reminder as answered, so isFirstRemind will no longer allow the
                // prompt.
                PreferenceStore.markNotFirstRemind(ExitActivity.this);

                TrainingRecord record = RecordDatabase.getInstance()
                        .getAlarmSettings(ExitActivity.this);
                // Turning the alarm on makes later record taps skip the prompt, since the prompt
                // requires it off.
                record.setTurnOn(1);
                RecordDatabase.getInstance().saveAlarmSettings(ExitActivity.this, record);
                finish();
                startActivity(i);
            }
        });

        btn = (AutoBgButton) dialog.findViewById(R.id.no);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off the alarm prompt also keeps it from reappearing.
                PreferenceStore.setAlarmPrompt(ExitActivity.this, false);
                PreferenceStore.markNotFirstRemind(ExitActivity.this);
                dialog.dismiss();
                finish();
                Intent i = new Intent(ExitActivity.this, ChartActivity.class);

                startActivity(i);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to Analytics under the name ExitActivity each time it starts.
        Analytics.sendScreen(this, "ExitActivity");
    }

}
