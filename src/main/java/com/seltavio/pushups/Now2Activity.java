/*
 * Runs a push-up counting screen in which each touch on the screen, or a light-sensor direction
 * change reported through LightChangeListener, passes through startPress and finishPress, which
 * space presses apart in time and call increaseCount to raise count and play a sound. A bottom
 * popup with a seek bar and ±1, ±10 and ±50 buttons adjusts progress, and both text views show
 * count plus progress. The finish dialog parses that shown total and passes it to saveRecord,
 * which stores a TEST record and a TRAINING record. The dialog then raises the stored level
 * preference and moves on to PlanActivity. Sensor registration is posted 500 ms after onResume and
 * is undone in onPause, so the lifecycle calls must pair up.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.common.AutoBgButton;
import com.seltavio.common.Analytics;
import com.seltavio.common.ErrorDialog;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.Date;

public class Now2Activity extends AppCompatLanguageActivity implements LightSensorListener.LightChangeListener {

    /**
     * Holds the activity only through a weak reference and overrides nothing; it is used only to
     * post and remove registerSensorTask on the main thread.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<Now2Activity> activityRef;

        private ActivityHandler(Now2Activity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    private final ActivityHandler handler = new ActivityHandler(this);

    private RelativeLayout circleLayout;
    private TextView countView;
    private TextView totalView;
    private AutoBgButton completeButton;
    private Button soundButton;
    private AutoBgButton arrowButton;
    private ImageView titleImage;
    private AutoBgButton subtractButton;
    private AutoBgButton plusButton;
    private AutoBgButton subtract10Button;
    private AutoBgButton plus10Button;
    private AutoBgButton subtract50Button;
    private AutoBgButton plus50Button;
    private SeekBar seekBar;
    private AutoBgButton popupCompleteButton;
    /**
     * Written by saveRecord from goal and the saved count; if goal matches none of the values
     * saveRecord handles, it keeps its previous value, which starts at 0.
     */
    private int level;
    /**
     * Target of the latest TRAINING record, or 0 when there is none; it selects the threshold band
     * in saveRecord.
     */
    private int goal;

    private LightSensorListener tracker;

    private long lastCountTime;
    private long pressTime;

    /**
     * True from the start of a press until its end, so a second touch down or a sensor press
     * cannot begin while one is in progress.
     */
    private boolean pressing;
    /**
     * Raised by plus10 and plus50 when they clamp at the seek bar maximum; initState shows it in
     * totalView, but every later update writes count plus progress there instead.
     */
    public int extraCount;
    /**
     * Count holds presses counted by increaseCount and is lowered by the subtract buttons;
     * progress mirrors the seek bar value.
     */
    public int count;
    public int progress;
    public boolean soundOn;
    /**
     * Lets onPause and the menu key know whether popupWindow is open and must be dismissed.
     */
    boolean popupShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Keeps the display awake for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.now2);

        // With fallbackMode, views, tracker and state are never set up and tracker stays null, so
        // onResume and onPause return early too.
        if (fallbackMode) {
            return;
        }

        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.now2_titlebar);
        int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
        // Posted so that the margin is applied after the title bar is attached; it moves the bar
        // below the status bar.
        titlebar.post(() -> LayoutUtils.setTopMargin(titlebar, statusBarHeight));

        // Reports to onLightDirectionChanged, but it only starts listening once registerSensorTask
        // runs from onResume.
        tracker = new LightSensorListener(this, this);

        // Order matters: bindListeners and initState both use the view fields that initViews fills
        // in.
        initViews();
        bindListeners();
        initState();
    }

    protected void initViews() {
        soundButton = (Button) findViewById(R.id.sound);
        completeButton = (AutoBgButton) findViewById(R.id.now2_complete);
        popupCompleteButton = (AutoBgButton) findViewById(R.id.popup_btn_complete);
        circleLayout = (RelativeLayout) findViewById(R.id.circle_layout);

        countView = (TextView) findViewById(R.id.count);
        totalView = (TextView) findViewById(R.id.now2_total);

        arrowButton = (AutoBgButton) findViewById(R.id.now2_arrow);
    }

    protected void bindListeners() {
        soundButton.setOnClickListener(soundClickListener);
        soundButton.setOnTouchListener(soundTouchListener);

        completeButton.setOnClickListener(finishClickListener);
        arrowButton.setOnClickListener(showPopupClickListener);
    }

    protected void initState() {
        WorkoutRecord latest = RecordDatabase.getInstance().getLatestRecord(this, WorkoutType.TRAINING);
        // With no earlier TRAINING record, goal stays 0 and saveRecord uses its lowest thresholds.
        if (latest != null) {
            goal = latest.getTarget();
        }

        count = 0;
        extraCount = 0;

        countView.setText("" + count);
        totalView.setText("" + extraCount);

        // increaseCount clears this flag on the first counted press, so the dialog keeps appearing
        // on each visit until a press has been counted.
        if (PreferenceStore.isFirst(this)) {
            showWorkoutDialog();
        }

        soundOn = PreferenceStore.isSound(this);
        if (soundOn) {
            soundButton.setBackgroundResource(R.drawable.button_soundon);
        } else {
            soundButton.setBackgroundResource(R.drawable.button_soundoff);
        }
    }

    OnClickListener soundClickListener = new OnClickListener() {

        // Flips only the preference and the field; the button image is switched in
        // soundTouchListener, which sees the same gesture first.
        public void onClick(View v) {
            if (soundOn) {
                PreferenceStore.setSound(Now2Activity.this, false);
                soundOn = false;
            } else {
                PreferenceStore.setSound(Now2Activity.this, true);
                soundOn = true;
            }
        }
    };

    OnTouchListener soundTouchListener = new OnTouchListener() {
        // onClick fires after ACTION_UP, so the UP branch already shows the image for the state
        // that the click is about to switch to. Returning false lets the click go through.
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (soundOn) {
                        soundButton.setBackgroundResource(R.drawable.button_soundonon);
                    } else {
                        soundButton.setBackgroundResource(R.drawable.button_soundoffon);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (soundOn) {
                        soundButton.setBackgroundResource(R.drawable.button_soundoff);
                    } else {
                        soundButton.setBackgroundResource(R.drawable.button_soundon);
                    }
                    break;
            }
            return false;
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int newProgress, boolean fromUser) {
            progress = newProgress;
            countView.setText("" + (count + progress));
            totalView.setText("" + (count + progress));
        }
    };

    OnClickListener finishClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showFinishDialog();
        }
    };

    /**
     * Needs popupWindow to be set, so it may only be called after showPopup; callers guard with
     * popupShowing or live inside the popup.
     */
    private void dismissPopup() {
        popupShowing = false;
        popupWindow.dismiss();
    }

    private PopupWindow popupWindow;
    private View popupView;

    OnClickListener dismissClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissPopup();
        }
    };


    OnClickListener popupFinishListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showFinishDialog();
        }
    };

    OnClickListener subtractClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Takes from progress first and from count only when progress is 0, and never lowers a
            // total that is already 0. For example, count 5 with progress 0 becomes count 4.
            if (count + progress > 0) {
                if (progress > 0) {
                    progress--;
                    seekBar.setProgress(progress);
                } else {
                    count--;
                }
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            }
        }
    };

    OnClickListener plusClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Raises only progress, and only while it is below the bar maximum; count stays the
            // same.
            if (progress < seekBar.getMax()) {
                progress++;
                seekBar.setProgress(progress);
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            }
        }
    };

    OnClickListener subtract10ClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // With progress at 10 or more, only progress drops. Otherwise the shortfall comes out
            // of count, floored at 0. For example, count 20 with progress 4 becomes count 14 with
            // progress 0, and count 5 with progress 3 becomes 0 and 0.
            if (count + progress > 0) {
                if (progress >= 10) {
                    progress -= 10;
                    seekBar.setProgress(progress);
                } else if (progress > 0 && progress < 10) {
                    if (count - (10 - progress) > 0) {
                        count = count - (10 - progress);
                    } else {
                        count = 0;
                    }
                    progress = 0;
                    seekBar.setProgress(progress);
                } else if (progress <= 0) {
                    if (count > 10) {
                        count = count - 10;
                    } else {
                        count = 0;
                    }
                }
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            }
        }
    };

    OnClickListener plus10ClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The test is strict, so a step that would land exactly on the maximum also takes the
            // else branch.
            if (progress + 10 < seekBar.getMax()) {
                progress += 10;
                seekBar.setProgress(progress);
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            } else {
                // Adds whatever room is left, so progress lands on the maximum. For example, max
                // 100 with progress 95 gives progress 100 and extraCount plus 5. Both lines read
                // the bar before setProgress, so they add the same gap.
                progress += seekBar.getMax() - seekBar.getProgress();
                extraCount += seekBar.getMax() - seekBar.getProgress();
                seekBar.setProgress(progress);
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            }
        }
    };

    OnClickListener subtract50ClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same steps as subtract10 with 50. For example, count 80 with progress 20 becomes
            // count 50 with progress 0.
            if (count + progress > 0) {
                if (progress >= 50) {
                    progress -= 50;
                    seekBar.setProgress(progress);
                } else if (progress > 0 && progress < 50) {
                    if (count - (50 - progress) > 0) {
                        count = count - (50 - progress);
                    } else {
                        count = 0;
                    }
                    progress = 0;
                    seekBar.setProgress(progress);
                } else if (progress <= 0) {
                    if (count > 50) {
                        count = count - 50;
                    } else {
                        count = 0;
                    }
                }
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            }
        }
    };

    OnClickListener plus50ClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same as plus10 with a step of 50. With max 100 and progress 60, the else branch adds
            // 40 to both progress and extraCount.
            if (progress + 50 < seekBar.getMax()) {
                progress += 50;
                seekBar.setProgress(progress);
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            } else {
                progress += seekBar.getMax() - seekBar.getProgress();
                extraCount += seekBar.getMax() - seekBar.getProgress();
                seekBar.setProgress(progress);
                countView.setText("" + (count + progress));
                totalView.setText("" + (count + progress));
            }
        }
    };

    OnClickListener showPopupClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showPopup();
        }
    };

    private void showPopup() {
        // A new window and view are built on every call, replacing the old fields, so the
        // listeners and seek bar are bound to the newest popup only.
        popupWindow = new PopupWindow(this);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(this);
        try {
            popupView = inflater.inflate(R.layout.number_control, null);
        } catch (Exception e) {
            // If inflation fails, an error dialog is shown and the popup is never displayed, so
            // popupShowing stays false.
            new ErrorDialog(this).show();
            return;
        }

        popupWindow.setContentView(popupView);

        titleImage = (ImageView) popupView.findViewById(R.id.popup_title);
        titleImage.setOnClickListener(dismissClickListener);

        subtractButton = (AutoBgButton) popupView.findViewById(R.id.popup_subtract);
        subtractButton.setOnClickListener(subtractClickListener);

        plusButton = (AutoBgButton) popupView.findViewById(R.id.popup_plus);
        plusButton.setOnClickListener(plusClickListener);

        subtract10Button = (AutoBgButton) popupView.findViewById(R.id.popup_subtract10);
        subtract10Button.setOnClickListener(subtract10ClickListener);

        plus10Button = (AutoBgButton) popupView.findViewById(R.id.popup_plus10);
        plus10Button.setOnClickListener(plus10ClickListener);

        subtract50Button = (AutoBgButton) popupView.findViewById(R.id.popup_subtract50);
        subtract50Button.setOnClickListener(subtract50ClickListener);

        plus50Button = (AutoBgButton) popupView.findViewById(R.id.popup_plus50);
        plus50Button.setOnClickListener(plus50ClickListener);

        seekBar = (SeekBar) popupView.findViewById(R.id.seekbar);
        // Set before the listener is attached, so restoring the stored progress does not run
        // onProgressChanged.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        popupCompleteButton = (AutoBgButton) popupView.findViewById(R.id.popup_btn_complete);
        popupCompleteButton.setOnClickListener(popupFinishListener);

        popupView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = popupView.findViewById(R.id.content).getTop();
                int y = (int) event.getY();
                // A tap above the panel content closes the popup
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismissPopup();
                    }
                }
                // Consumes every touch on the popup background; only an ACTION_UP above the
                // content's top edge closes it.
                return true;
            }
        });
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.showAtLocation((View) findViewById(R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupShowing = true;
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
    }


    /**
     * Registers the light sensor; it is posted with a delay from onResume rather than run inline.
     */
    Runnable registerSensorTask = new Runnable() {
        @Override
        public void run() {
            tracker.register();
        }
    };

    protected void onResume() {
        super.onResume();
        Log.d("View", "Now2");

        if (fallbackMode) {
            return;
        }

        // The 500 ms delay means presses from the sensor only start after the screen has been
        // resumed for that long.
        handler.postDelayed(registerSensorTask, 500);
    }

    protected void onPause() {
        super.onPause();
        if (fallbackMode) {
            return;
        }

        // Closing the popup here keeps popupShowing consistent when the activity returns.
        if (popupShowing) {
            dismissPopup();
        }
        tracker.unregister();
        // Removing the pending task covers a pause within 500 ms of resume, which would otherwise
        // register the sensor after the unregister.
        handler.removeCallbacks(registerSensorTask);
    }

    @Override
    protected void onDestroy() {
        // Refreshes the home screen widget before teardown so it shows the data saved here.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, manager);
        super.onDestroy();
    }

    @Override
    public void onSensorAccuracy(Sensor sensor, int accuracy) {
    }

    // Input that produced the current and the previous press: 1 for touch, 0 for the sensor
    private int inputSource = 0, lastInputSource = 0;

    /**
     * DOWN starts a press and UP ends it, and a press already in progress blocks a new DOWN.
     * Returning false leaves the event unconsumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (pressing) {
                    return true;
                }
                pressing = true;
                lastInputSource = inputSource;
                inputSource = 1;
                startPress();
                break;

            case MotionEvent.ACTION_UP:
                if (!pressing) {
                    return true;
                }
                finishPress();
                pressing = false;
                break;
            default:
                break;
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A stored level of 0, which is also the default, sends the user back to NowActivity;
            // any other level goes to MainActivity.
            if (PreferenceStore.getLevel(this, 0) == 0) {
                Intent intent = new Intent(this, NowActivity.class);
                super.finish();
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                super.finish();
                startActivity(intent);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the number popup.
            if (popupShowing) {
                dismissPopup();
            } else {
                showPopup();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void showWorkoutDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        registerDialog(dialog);
        dialog.getWindow().setContentView(R.layout.workout_dialog);

        Button closeButton = (Button) (dialog.findViewById(R.id.no));
        // The close button only dismisses the dialog; the first-run flag is left for increaseCount
        // to clear.
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void showFinishDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        registerDialog(dialog);
        dialog.getWindow().setContentView(R.layout.now2_dialog);

        final AutoBgButton yesButton = (AutoBgButton) (dialog.findViewById(R.id.yes));
        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Now2Activity.this, PlanActivity.class);

                // Parses the text in countView, which holds count plus progress, so the seek bar
                // adjustment is part of the saved number.
                saveRecord(Integer.parseInt(countView.getText().toString()));
                // Reads the preference with a default of 1 and stores it plus 1; this is separate
                // from the record level chosen in saveRecord.
                int level = PreferenceStore.getLevel(Now2Activity.this, 1) + 1;
                PreferenceStore.setLevel(Now2Activity.this, level);
                Now2Activity.super.finish();
                startActivity(intent);
            }
        });

        final AutoBgButton closeButton = (AutoBgButton) (dialog.findViewById(R.id.no));
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Picks level 0, 1 or 2 from count, using bands that step up with goal: goals 0 and 3 share
     * one band set, as do 6 and 9, and 12 and 15. For example, goal 12 with count 40 falls in 36
     * to 50, so the level is 1, and goal 21 with count 80 is above 74, so the level is 2.
     */
    public void saveRecord(int count) {

        Date curtime = new Date();
        if (goal == 0) {
            if (count < 11) {
                level = 0;
            } else if (count > 10 && count < 21) {
                level = 1;
            } else if (count > 20) {
                level = 2;
            }
        } else if (goal == 3) {
            if (count < 11) {
                level = 0;
            } else if (count > 10 && count < 21) {
                level = 1;
            } else if (count > 20) {
                level = 2;
            }
        } else if (goal == 6) {
            if (count < 21) {
                level = 0;
            } else if (count > 20 && count < 36) {
                level = 1;
            } else if (count > 35) {
                level = 2;
            }
        } else if (goal == 9) {
            if (count < 21) {
                level = 0;
            } else if (count > 20 && count < 36) {
                level = 1;
            } else if (count > 35) {
                level = 2;
            }
        } else if (goal == 12) {
            if (count < 36) {
                level = 0;
            } else if (count > 35 && count < 51) {
                level = 1;
            } else if (count > 50) {
                level = 2;
            }
        } else if (goal == 15) {
            if (count < 36) {
                level = 0;
            } else if (count > 35 && count < 51) {
                level = 1;
            } else if (count > 50) {
                level = 2;
            }
        } else if (goal == 18) {
            if (count < 51) {
                level = 0;
            } else if (count > 50 && count < 65) {
                level = 1;
            } else if (count > 64) {
                level = 2;
            }
        } else if (goal == 21) {
            if (count < 65) {
                level = 0;
            } else if (count > 64 && count < 75) {
                level = 1;
            } else if (count > 74) {
                level = 2;
            }
        }

        WorkoutRecord record = new WorkoutRecord();
        // Date counts years from 1900 and months from 0, hence the offsets.
        record.setYear(curtime.getYear() + 1900);
        record.setMonth(curtime.getMonth() + 1);
        record.setDay(curtime.getDate());

        record.setTarget(goal);
        record.setLevel(level);
        record.setNum(count);
        record.setType(WorkoutType.TEST);
        RecordDatabase.getInstance().insertRecord(this, record);

        // The same record object is changed and inserted a second time, as a TRAINING entry with
        // num 0 that keeps the same date, target and level.
        record.setNum(0);
        record.setType(WorkoutType.TRAINING);
        RecordDatabase.getInstance().insertRecord(this, record);
    }


    @Override
    public void onLightDirectionChanged(int direction) {
        // Only direction 1 counts as a press; other directions are ignored.
        if (direction == 1) {
            simulatePress();
        }
    }

    private void increaseCount() {
        // Clears the first-run flag on the first counted press, so the workout dialog stops
        // appearing.
        if (PreferenceStore.isFirst(this)) {
            PreferenceStore.markNotFirst(this);
        }

        count++;
        countView.setText("" + (count + progress));
        totalView.setText("" + (count + progress));
        if (soundOn) {
            // Sound 1 plays on most counts and sound 0 on every tenth; for example, count 20 plays
            // sound 0.
            if (count % 10 != 0) {
                SoundManager.getInstance(getApplicationContext()).play(1, 1.0f);
            } else {
                SoundManager.getInstance(getApplicationContext()).play(0, 1.0f);
            }
        }
    }

    /**
     * pressTime holds the time of the current press and lastCountTime that of the last counted
     * one; both start at 0, so the first press always counts.
     */
    private void finishPress() {
        // Restores the idle circle image that startPress swapped out.
        circleLayout.setBackgroundResource(R.drawable.circle_yellow);
        // Count only after a minimum gap since the last counted press; a change of input needs a longer one
        if ((lastInputSource != inputSource && pressTime - lastCountTime > 800) || (lastInputSource == inputSource && pressTime - lastCountTime > 500)) {
            // For example, with the same input and the last count at 1000 ms, a press at 1400 ms
            // has a gap of 400 and is ignored, while one at 1600 ms has a gap of 600 and counts.
            // After a switch of input, the same 600 ms gap is still ignored.
            increaseCount();
            lastCountTime = pressTime;
        }
    }

    private void startPress() {
        circleLayout.setBackgroundResource(R.drawable.circle_yellowon);
        // Records the press start; for touches the gap check uses this time, not the release time.
        pressTime = System.currentTimeMillis();
    }


    private void simulatePress() {
        // Skipped while a touch press is in progress, so a finger held down blocks sensor counts.
        if (pressing) {
            return;
        }

        pressing = true;
        lastInputSource = inputSource;
        // Marks the sensor as the input; the start and finish run back to back, with no hold time.
        inputSource = 0;
        startPress();
        finishPress();
        pressing = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen view to analytics each time the activity becomes visible.
        Analytics.sendScreen(this, "Now2Activity");
    }

}
