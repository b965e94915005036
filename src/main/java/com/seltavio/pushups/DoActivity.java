/*
 * Runs one set of a push-up workout: it shows every set's target and the workout total, and counts
 * repetitions down from the current set's target on each screen touch or each time the light
 * sensor reports something coming closer. The current set index is kept in PreferenceStore's
 * repeat value, which updateViews reads on creation. Finishing a set stores progress in the latest
 * training record, advances that value and opens RestActivity. The last set, the menu's finish
 * button or the abort dialog reset it to 0 and open TaskActivity or CongratulationsActivity. The
 * sensor is registered shortly after onResume and released in onPause.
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
import android.widget.TextView;

import com.seltavio.common.AutoBgButton;
import com.seltavio.common.Analytics;
import com.seltavio.common.ErrorDialog;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DoActivity extends AppCompatLanguageActivity implements LightSensorListener.LightChangeListener {

    /**
     * Only carries the delayed sensor registration posted in onResume, which onPause cancels.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    private static class ActivityHandler extends Handler {
        private final WeakReference<DoActivity> activityRef;

        private ActivityHandler(DoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
    /**
     * Registers the light sensor listener once the onResume delay has passed.
     */
    Runnable sensorStartTask = new Runnable() {
        @Override
        public void run() {
            proximityHelper.register();
        }
    };
    private Button soundButton;
    /**
     * Flips soundOn and stores the new setting, which updateViews reads back on the next creation;
     * the button image is set by soundTouchListener, not here.
     */
    View.OnClickListener soundToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (soundOn) {
                PreferenceStore.setSound(DoActivity.this, false);
                soundOn = false;
            } else {
                PreferenceStore.setSound(DoActivity.this, true);
                soundOn = true;
            }

        }
    };
    View.OnClickListener finishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goToNextScreen();
        }
    };
    /**
     * While held, the pressed image of the current state shows. On release the image of the
     * opposite state is set, because returning false lets the button go on to its click listener,
     * which then flips soundOn to match.
     */
    View.OnTouchListener soundTouchListener = new View.OnTouchListener() {

        @Override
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
    /**
     * Slots 0 to 11 show each set's target and slot 12 the total, so the array from SetCalculator
     * may hold at most 12 sets plus its last element, the total.
     */
    private TextView[] setNumberViews = new TextView[13];
    View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int[] sets = SetCalculator.getSets(DoActivity.this, trainingTarget, trainingLevel);
            // The final element of sets is the total, so the last set sits at sets.length - 2.
            // With 5 sets plus the total (length 6), indices 0 to 3 go to rest and index 4 ends
            // the workout.
            if (setIndex < (sets.length - 2)) {
                // The personal record compares against the set's full target, not the repetitions
                // actually counted.
                if (sets[setIndex] > PreferenceStore.getRecord(DoActivity.this)) {
                    PreferenceStore.setRecord(DoActivity.this, sets[setIndex]);
                }
                // Runs before setIndex moves on, so the stored count includes the set just
                // finished.
                saveProgress();
                Intent i = new Intent(DoActivity.this, RestActivity.class);
                int nextRepeat = setIndex + 1;

                // Storing the next index makes the next updateViews highlight and count that set.
                PreferenceStore.setRepeat(DoActivity.this, nextRepeat);
                setIndex = nextRepeat;

                if (soundOn) {
                    Random random = new Random();
                    // nextInt(13) gives 0 to 12; % 3 folds that to 0 to 2 and + 11 picks sound 11,
                    // 12 or 13, for example 7 gives 1 and then 12.
                    int sound = random.nextInt(13);

                    sound = sound % 3 + 11;

                    SoundManager.getInstance(getApplicationContext()).play(sound,
                            1);
                }

                startActivity(i);
                finish();

            } else {
                if (sets[setIndex] > PreferenceStore.getRecord(DoActivity.this)) {
                    PreferenceStore.setRecord(DoActivity.this, sets[setIndex]);
                }
                goToNextScreen();
            }
        }
    };
    View.OnClickListener dismissMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissMenu();
        }
    };

    View.OnClickListener abortListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissMenu();
            showAbortDialog();
        }

    };
    View.OnClickListener menuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showMenu();
        }
    };
    View.OnClickListener nextSetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int[] sets = SetCalculator.getSets(DoActivity.this, trainingTarget, trainingLevel);
            // The first tap clears nextAllowed, so further taps before the activity finishes do
            // nothing; onResume sets it back to true.
            if (nextAllowed) {
                nextAllowed = false;
                if (setIndex < (sets.length - 2)) {
                    if (sets[setIndex] > PreferenceStore.getRecord(DoActivity.this)) {
                        PreferenceStore.setRecord(DoActivity.this, sets[setIndex]);
                    }
                    saveProgress();
                    setIndex++;
                    PreferenceStore.setRepeat(DoActivity.this, setIndex);
                    Log.d("DAYSET", "next set: " + setIndex);
                    Intent i = new Intent(DoActivity.this, RestActivity.class);
                    // FLAG_ACTIVITY_SINGLE_TOP reuses a RestActivity already on top of the task
                    // instead of starting another one.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    if (soundOn) {
                        Random random = new Random();
                        int sound = random.nextInt(13);

                        sound = sound % 3 + 11;

                        SoundManager.getInstance(getApplicationContext()).play(
                                sound, 1);
                    }
                    startActivity(i);
                    finish();

                } else {
                    if (sets[setIndex] > PreferenceStore.getRecord(DoActivity.this)) {
                        PreferenceStore.setRecord(DoActivity.this, sets[setIndex]);
                    }
                    goToNextScreen();
                }
            }
        }

    };
    private AutoBgButton completeButton;
    private AutoBgButton arrowButton;
    private ImageView popupTitleView;
    public int trainingLevel;
    private AutoBgButton nextSetButton;
    private AutoBgButton finishButton;
    private AutoBgButton abortButton;
    /**
     * Index into the set array of the set in progress, mirrored in PreferenceStore's repeat value.
     */
    public int setIndex;
    /**
     * Repetitions still to do in the current set; starts at the set's target and counts down.
     */
    public int repCount;
    private TextView countView;

    private View menuView;

    private PopupWindow menuWindow;
    public boolean soundOn;

    private RelativeLayout circleLayout;

    private LightSensorListener proximityHelper;

    /**
     * Both in milliseconds from System.currentTimeMillis; lastCountTime starts at 0, so the first
     * repetition always passes the interval checks in handleRelease.
     */
    private long lastCountTime;
    private long pressTime;

    private boolean menuShowing;

    /**
     * Target and level of the latest training record, set in updateViews and passed to
     * SetCalculator by the listeners and decrementCount.
     */
    private int trainingTarget;

    private boolean touching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dopush);
        // When fallbackMode is set, no views are bound. onResume, onPause and onTouchEvent return
        // early too, so they never touch the null fields.
        if (fallbackMode) {
            return;
        }

        RelativeLayout  titleBar = (RelativeLayout) findViewById(R.id.dopush_titlebar);
        Button soundButton = (Button) findViewById(R.id.sound);

        // The margins are applied through post, so they are set once the views have been laid out.
        int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
        titleBar.post(() -> LayoutUtils.setTopMargin(titleBar, statusBarHeight));
        soundButton.post(() -> LayoutUtils.setTopMargin(soundButton, statusBarHeight));

        proximityHelper = new LightSensorListener(this, this);
        // bindViews must come before setListeners and updateViews, which use the bound views.
        bindViews();
        setListeners();
        updateViews();
        // The popup keeps appearing on each creation until its OK button is tapped.
        if (PreferenceStore.isFirstPopup(this)) {
            showPopupDialog();
        }

    }

    protected void bindViews() {
        soundButton = (Button) this.findViewById(R.id.sound);
        setNumberViews[0] = (TextView) this.findViewById(R.id.num1);
        setNumberViews[1] = (TextView) this.findViewById(R.id.num2);
        setNumberViews[2] = (TextView) this.findViewById(R.id.num3);
        setNumberViews[3] = (TextView) this.findViewById(R.id.num4);
        setNumberViews[4] = (TextView) this.findViewById(R.id.num5);
        setNumberViews[5] = (TextView) this.findViewById(R.id.num6);
        setNumberViews[6] = (TextView) this.findViewById(R.id.num7);
        setNumberViews[7] = (TextView) this.findViewById(R.id.num8);
        setNumberViews[8] = (TextView) this.findViewById(R.id.num9);
        setNumberViews[9] = (TextView) this.findViewById(R.id.num10);
        setNumberViews[10] = (TextView) this.findViewById(R.id.num11);
        setNumberViews[11] = (TextView) this.findViewById(R.id.num12);
        setNumberViews[12] = (TextView) this.findViewById(R.id.dopush_total);
        countView = (TextView) this.findViewById(R.id.count);
        circleLayout = (RelativeLayout) this.findViewById(R.id.circle_layout);

        completeButton = (AutoBgButton) this.findViewById(R.id.dopush_complete);
        arrowButton = (AutoBgButton) this.findViewById(R.id.dopush_arrow);

    }

    protected void setListeners() {
        soundButton.setOnClickListener(soundToggleListener);
        soundButton.setOnTouchListener(soundTouchListener);
        completeButton.setOnClickListener(nextSetListener);
        arrowButton.setOnClickListener(menuListener);

    }

    protected void updateViews() {
        // A stored index of 0 means a new workout, so its start time is recorded here.
        setIndex = PreferenceStore.getRepeat(this);
        if (setIndex == 0) {
            PreferenceStore.setWorkoutStartTime(this, Calendar.getInstance().getTimeInMillis());
        }
        Log.d("DAYSET", "" + setIndex);
        RecordDatabase database = RecordDatabase.getInstance();
        // Returns the latest training record, or null, in which case the early return of
        // saveProgress and saveTrainingRecord also applies.
        WorkoutRecord r = database.getLatestRecord(this, WorkoutType.TRAINING);
        // With no training record, trainingTarget and trainingLevel keep their current values.
        if (r != null) {
            trainingTarget = r.getTarget();
            trainingLevel = r.getLevel();
        }
        int[] sets = SetCalculator.getSets(this, trainingTarget, trainingLevel);
        // Only the first sets.length - 1 views receive targets; any further number views keep
        // their layout text.
        setNumberViews[12].setText(sets[sets.length - 1] + "");
        for (int i = 0; i < sets.length - 1; i++) {
            setNumberViews[i].setBackgroundResource(R.drawable.bg_sets_gray);
            setNumberViews[i].setText(sets[i] + "");
            // Only the current set is drawn with dark text on the light background; all others are
            // yellow on gray.
            if (i == setIndex) {
                setNumberViews[i].setTextColor(Color.rgb(0x2c, 0x2a, 0x24));
                setNumberViews[i].setBackgroundResource(R.drawable.bg_sets_light);
            } else {
                setNumberViews[i].setTextColor(Color.rgb(255, 198, 0));
                setNumberViews[i].setBackgroundResource(R.drawable.bg_sets_gray);
            }
        }

        // repCount restarts at the full target, so reopening the screen in mid-set starts that set
        // over.
        int count = sets[setIndex];
        repCount = count;
        countView.setText(count + "");

        soundOn = PreferenceStore.isSound(this);
        if (soundOn) {
            soundButton.setBackgroundResource(R.drawable.button_soundon);
        } else {
            soundButton.setBackgroundResource(R.drawable.button_soundoff);
        }
    }

    private void dismissMenu() {
        // Assumes showMenu has already created menuWindow.
        menuWindow.dismiss();
        menuShowing = false;
    }

    private void showMenu() {

        // A new PopupWindow and view are built on every call; the old window is only dismissed,
        // never reused.
        menuWindow = new PopupWindow(this);
        menuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        menuWindow.setWidth(LayoutParams.FILL_PARENT);
        menuWindow.setHeight(LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            menuView = inflater.inflate(R.layout.menu_control, null);
        } catch (Exception e) {
            new ErrorDialog(this).show();
            return;
        }

        menuWindow.setContentView(menuView);

        popupTitleView = (ImageView) menuView.findViewById(R.id.popup_title);
        popupTitleView.setOnClickListener(dismissMenuListener);
        nextSetButton = (AutoBgButton) menuView.findViewById(R.id.continue1);
        nextSetButton.setOnClickListener(continueListener);
        finishButton = (AutoBgButton) menuView.findViewById(R.id.button01);
        finishButton.setOnClickListener(finishListener);

        abortButton = (AutoBgButton) menuView.findViewById(R.id.button03);
        abortButton.setOnClickListener(abortListener);

        menuView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A release above the top of the menu's content view, outside the panel, closes
                // the menu; every touch on the menu view is consumed.
                int height = menuView.findViewById(R.id.content).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismissMenu();
                    }
                }
                return true;
            }
        });

        menuWindow.setAnimationStyle(R.style.AnimBottom);

        // Shown full width at the bottom centre of the activity's content view.
        menuWindow
                .showAtLocation((View) findViewById(R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        menuShowing = true;
        menuWindow.setOutsideTouchable(true);
        menuWindow.setFocusable(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fallbackMode) {
            return;
        }
        // Reopens the complete button for one tap per visit to this screen.
        nextAllowed = true;

        // The sensor is registered 500 ms after resume rather than at once.
        handler.postDelayed(sensorStartTask, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fallbackMode) {
            return;
        }
        if (menuShowing) {
            dismissMenu();
        }
        proximityHelper.unregister();

        // If the pause comes within those 500 ms, removing the pending task keeps it from
        // registering the sensor while the screen is paused.
        handler.removeCallbacks(sensorStartTask);
    }

    @Override
    protected void onDestroy() {
        // Refreshes the home screen widget as this screen is destroyed.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, widgetManager);

        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (fallbackMode) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touching is shared with onProximityClose, so a second press is ignored until
                // release. inputSource 1 marks a finger touch, and lastInputSource keeps the
                // source of the previous rep.
                if (touching) {
                    return true;
                } else {
                    touching = true;
                    lastInputSource = inputSource;
                    inputSource = 1;
                    handlePress();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!touching) {
                    return true;
                } else {
                    handleRelease();
                    touching = false;
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves directly; it opens the abort dialog, whose yes button saves partial
        // progress.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showAbortDialog();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuShowing) {
                dismissMenu();
            } else {
                showMenu();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Adds up the targets of sets 0 through setIndex. With sets {10, 12, 8, ...} and setIndex 1
     * the total is 22. At set 0 the latest record is dated today and inserted with that count;
     * later sets only update that record's count by id. Target and level come from the record
     * itself, not from the fields.
     */
    private void saveProgress() {
        Date d = new Date();
        RecordDatabase database = RecordDatabase.getInstance();
        WorkoutRecord r = database.getLatestRecord(this, WorkoutType.TRAINING);
        if (r != null) {
            int target = r.getTarget();
            int level = r.getLevel();
            int[] sets = SetCalculator.getSets(this, target, level);
            int total = 0;
            for (int i = 0; i < setIndex; i++) {
                total += sets[i];
            }
            total += sets[setIndex];

            if (setIndex == 0) {
                // Date's year counts from 1900 and its month from 0, hence + 1900 and + 1.
                r.setYear(d.getYear() + 1900);
                r.setMonth(d.getMonth() + 1);
                r.setDay(d.getDate());
                r.setNum(total);
                database.insertRecord(this, r);
            } else {

                database.updateRecordCount(this, r.getId(), total);
            }
        }
    }

    private void goToNextScreen() {
        Intent i;
        saveTrainingRecord(true);
        // The stored level, with a default of 1, picks the next screen: 8 or below returns to
        // TaskActivity, above 8 goes to CongratulationsActivity.
        int level = PreferenceStore.getLevel(this, 1);
        if (level <= 8) {

            i = new Intent(this, TaskActivity.class);
            i.putExtra("Abort", false);
            // Resetting the repeat value makes the next workout start at the first set.
            setIndex = 0;
            PreferenceStore.setRepeat(this, setIndex);

            if (soundOn) {
                Random random = new Random();
                int sound = random.nextInt(13);

                sound = sound % 3 + 11;

                SoundManager.getInstance(getApplicationContext()).play(sound, 1);
            }
            startActivity(i);
            finish();
        } else {
            i = new Intent(this, CongratulationsActivity.class);
            setIndex = 0;
            PreferenceStore.setRepeat(this, setIndex);

            if (soundOn) {
                Random random = new Random();
                int sound = random.nextInt(13);

                sound = sound % 3 + 11;
                SoundManager.getInstance(getApplicationContext()).play(sound, 1);
            }

            startActivity(i);
            finish();
        }
    }

    /**
     * Save a training record for a finished or aborted set
     *
     * @param finished whether the whole workout was completed
     */
    private void saveTrainingRecord(boolean finished) {
        RecordDatabase database = RecordDatabase.getInstance();
        WorkoutRecord r = database.getLatestRecord(this, WorkoutType.TRAINING);
        if (r != null) {
            int target = r.getTarget();
            int level = r.getLevel();

            int[] sets = SetCalculator.getSets(this, target, level);
            int total = 0;
            // An aborted workout counts every earlier set in full plus the repetitions done in the
            // current one. With sets {10, 12, ...}, setIndex 1 and repCount 5, that is 10 + (12 -
            // 5) = 17.
            if (!finished) {
                for (int i = 0; i < setIndex; i++) {
                    total += sets[i];
                }
                total += (sets[setIndex] - repCount);
            } else {
                // A finished workout stores the total, the last element of the set array.
                total = sets[sets.length - 1];
            }
            // As in saveProgress, an abort or finish during the first set inserts a dated record
            // and any later one updates the existing count.
            if (setIndex == 0) {
                Date d = new Date();
                r.setYear(d.getYear() + 1900);
                r.setMonth(d.getMonth() + 1);
                r.setDay(d.getDate());
                r.setNum(total);
                database.insertRecord(this, r);
            } else {
                database.updateRecordCount(this, r.getId(), total);
            }
        }
    }

    public void showAbortDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        registerDialog(dialog);
        dialog.getWindow().setContentView(R.layout.training_dialog);
        AutoBgButton btn = (AutoBgButton) dialog.findViewById(R.id.yes);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Partial progress is saved before setIndex is reset, since the total depends on
                // the current index.
                saveTrainingRecord(false);
                dialog.dismiss();
                Intent i = new Intent(DoActivity.this, TaskActivity.class);
                i.putExtra("Abort", true);
                setIndex = 0;
                PreferenceStore.setRepeat(DoActivity.this, setIndex);

                finish();

                startActivity(i);
            }
        });

        btn = (AutoBgButton) dialog.findViewById(R.id.no);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    public void showPopupDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        registerDialog(dialog);
        dialog.getWindow().setContentView(R.layout.popup_dialog);

        AutoBgButton btn = (AutoBgButton) dialog.findViewById(R.id.ok);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After OK, isFirstPopup no longer triggers this dialog.
                PreferenceStore.markNotFirstPopup(DoActivity.this);
                dialog.dismiss();
            }
        });

    }

    /**
     * Guards nextSetListener against repeated taps; see its use there.
     */
    private boolean nextAllowed = true;

    @Override
    public void onLightDirectionChanged(int direction) {
        // Only direction 1, the closer reading, counts a repetition; any other value is only
        // logged.
        if (direction == 1) {
            Log.d("LIGHT", "distance closer");
            onProximityClose();

        } else { // Far
            Log.d("LIGHT", "distance further");
        }

    }

    private void decrementCount() {
        int[] sets = SetCalculator.getSets(DoActivity.this, trainingTarget, trainingLevel);
        // While repCount is above 1 it drops by one. At 1 the next repetition ends the set
        // instead, so a target of 3 shows 3, 2 and 1, and the third repetition moves on.
        if (setIndex < (sets.length - 1) && repCount > 1) {
            Log.d("COUNT", "oldcount:" + repCount);
            repCount -= 1;
            Log.d("COUNT", "newcount:" + repCount);
            countView.setText(repCount + "");
            if (soundOn) {
                // New counts 6 down to 1 play sounds 20 down to 15 with a second argument of 2;
                // larger counts play sound 0 on multiples of 10 and sound 1 otherwise.
                if (repCount == 6) {
                    SoundManager.getInstance(getApplicationContext()).play(20,
                            2);
                } else if (repCount == 5) {
                    SoundManager.getInstance(getApplicationContext()).play(19,
                            2);
                } else if (repCount == 4) {
                    SoundManager.getInstance(getApplicationContext()).play(18,
                            2);
                } else if (repCount == 3) {
                    SoundManager.getInstance(getApplicationContext()).play(17,
                            2);
                } else if (repCount == 2) {
                    SoundManager.getInstance(getApplicationContext()).play(16,
                            2);
                } else if (repCount == 1) {
                    SoundManager.getInstance(getApplicationContext()).play(15,
                            2);
                } else {

                    if (repCount % 10 != 0) {
                        SoundManager.getInstance(getApplicationContext()).play(
                                1, 1);
                    } else {
                        SoundManager.getInstance(getApplicationContext()).play(
                                0, 1);
                    }
                }
            }
        } else {
            // Same set-end path as continueListener: record, progress, next index, rest screen, or
            // the end of the workout after the last set.
            if (setIndex < (sets.length - 2)) {
                if (sets[setIndex] > PreferenceStore.getRecord(DoActivity.this)) {
                    PreferenceStore.setRecord(DoActivity.this, sets[setIndex]);
                }
                saveProgress();
                Intent i = new Intent(DoActivity.this, RestActivity.class);
                setIndex++;

                PreferenceStore.setRepeat(DoActivity.this, setIndex);
                Log.d("DAYSET", "next: " + setIndex);
                if (soundOn) {
                    Random random = new Random();
                    int sound = random.nextInt(13);

                    sound = sound % 3 + 11;

                    SoundManager.getInstance(getApplicationContext()).play(
                            sound, 1);
                }

                startActivity(i);
                finish();

            } else {
                if (sets[setIndex] > PreferenceStore.getRecord(DoActivity.this)) {
                    PreferenceStore.setRecord(DoActivity.this, sets[setIndex]);
                }
                goToNextScreen();
            }
        }

    }

    /**
     * 0 for sensor input from onProximityClose and 1 for touch. Both start at 0, so the first
     * touch is treated as a change of source.
     */
    private int inputSource = 0;
    private int lastInputSource = 0;

    /**
     * Counts one repetition when enough time has passed since the last one;
     * a change of input source needs a longer pause than repeated input.
     */
    private void handleRelease() {

        circleLayout.setBackgroundResource(R.drawable.circle_yellow);
        Log.d("COUNT", "FirstTime:" + lastCountTime + " SecondTime" + pressTime);
        // lastCountTime is when the last counted rep was pressed, pressTime is the latest press.
        // For example, a last count at 600 and a press at 1000 give 400 ms, which is ignored, and
        // lastCountTime stays 600.
        if (lastInputSource != inputSource && pressTime - lastCountTime > 800) {
            decrementCount();
            lastCountTime = pressTime;
        } else if (lastInputSource == inputSource
                && pressTime - lastCountTime > 500) {
            decrementCount();

            lastCountTime = pressTime;
        }

    }

    private void handlePress() {
        circleLayout.setBackgroundResource(R.drawable.circle_yellowon);
        // For touch this is stamped at ACTION_DOWN, so intervals are measured between presses, not
        // releases.
        pressTime = System.currentTimeMillis();
    }

    private void onProximityClose() {
        // A sensor event while a finger is down is dropped, so one push-up is not counted twice.
        if (touching) {
            return;
        } else {
            touching = true;
            lastInputSource = inputSource;
            inputSource = 0;
            // Press and release run back to back, so the pressed circle image is replaced at once.
            handlePress();
            handleRelease();
            touching = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to Analytics under the name DoActivity each time it starts.
        Analytics.sendScreen(this, "DoActivity");
    }

    @Override
    public void onSensorAccuracy(Sensor sensor, int accuracy) {
    }

}
