/*
 * Main screen whose four buttons each open another screen and close this one. The training button
 * chooses among the intro, test and plan screens from the latest training record and the stored
 * level. When started with the ShouldBackupRestore extra and the database check reports a fatal
 * error, the screen offers a restore from the local backup. Back closes the screen, and on destroy
 * the home-screen widget is refreshed.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.seltavio.ads.SplashAdManager;
import com.seltavio.common.Analytics;
import com.seltavio.common.BackupManager;
import com.seltavio.pushups.util.PreferenceStore;

/**
 * The hub: training, free workout, the records chart and the options.
 */
public class MainActivity extends AppCompatLanguageActivity {

    private Button trainingButton;
    private Button workoutButton;
    private Button recordsButton;
    private Button optionsButton;

    /**
     * One listener serves all four buttons and picks the target screen by comparing the clicked
     * view.
     */
    View.OnClickListener openListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Class<?> screen;
            if (v == trainingButton) {
                screen = getTrainingScreen();
            } else if (v == workoutButton) {
                screen = WorkoutActivity.class;
            } else if (v == recordsButton) {
                screen = ChartActivity.class;
            } else {
                // Any view other than the first three, which here is the options button.
                screen = OptionsActivity.class;
            }
            Intent intent = new Intent(MainActivity.this, screen);
            // Finishing first means Back from the opened screen does not return here.
            finish();
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // With the inherited fallbackMode set, only the layout is shown and no button is wired.
        if (fallbackMode) {
            return;
        }

        trainingButton = (Button) findViewById(R.id.main_btn_training);
        workoutButton = (Button) findViewById(R.id.main_btn_workout);
        recordsButton = (Button) findViewById(R.id.main_btn_records);
        optionsButton = (Button) findViewById(R.id.main_btn_options);
        trainingButton.setOnClickListener(openListener);
        workoutButton.setOnClickListener(openListener);
        recordsButton.setOnClickListener(openListener);
        optionsButton.setOnClickListener(openListener);

        // ExitActivity shows this splash ad when one has loaded.
        SplashAdManager.getInstance().load(this);

        // Because of the &&, the database is checked only when the extra is true.
        if (getIntent().getBooleanExtra("ShouldBackupRestore", false)
                && RecordDatabase.getInstance().checkDatabase(this) == RecordDatabase.DbStatus.FATAL_ERROR) {
            showRestoreDialog();
        }
    }

    /**
     * Never tested: the intro to the first test. A stage test due (the case ExitActivity shows as
     * 100%): the test screen. Otherwise the plan.
     */
    Class<?> getTrainingScreen() {
        // The latest TRAINING record decides the screen; null means no training record exists yet.
        WorkoutRecord record = RecordDatabase.getInstance().getLatestRecord(this, WorkoutType.TRAINING);
        if (record == null) {
            return NowActivity.class;
        }
        int target = record.getTarget();
        // Example: target 9 and level 3 give 9 % 3 == 0 and 3 <= 9 / 3, so TestActivity opens.
        // Level 4 gives PlanActivity, and target 0 always gives PlanActivity.
        if (target != 0 && target % 3 == 0 && PreferenceStore.getLevel(this, 1) <= target / 3) {
            return TestActivity.class;
        }
        return PlanActivity.class;
    }

    private void showRestoreDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.restore_prompt)
                .setPositiveButton(R.string.trainingdialogyes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Yes restores from the local backup file through a new BackupManager.
                        new BackupManager(MainActivity.this).requestRestore();
                    }
                })
                .setNegativeButton(R.string.trainingdialogno, null)
                .create();
        // The dialog is handed to the inherited registerDialog rather than shown here.
        registerDialog(dialog);
    }

    @Override
    protected void onDestroy() {
        // The widget is updated each time this screen is destroyed, including when a button
        // finishes it.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, manager);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen without passing the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreen(this, "MainActivity");
    }
}
