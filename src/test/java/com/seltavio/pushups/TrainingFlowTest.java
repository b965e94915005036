/*
 * Drives the training path on Robolectric: the main screen's training button and its choice
 * between stage test and plan, the first test screen counting by touch and proximity and saving
 * its result, the difficulty saveRecord derives from a goal and a count, the direction rule of
 * LightSensorListener, and the stage test screen. Static helpers save TRAINING records, read the
 * latest record of a type, send taps, keys and proximity readings, and move from one started
 * activity to the next. Records saved by one step are what the later screens read.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Main's training button, the first test, saveRecord's thresholds, the sensor rule, the stage test. */
public class TrainingFlowTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the screen the activity started, as the app's next screen. */
    static <T extends Activity> T open(Activity from, Class<T> expected) {
        // The next started intent must name the expected class and the old screen must be
        // finishing; the new screen is built from that same intent so its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static void tap(Activity screen) {
        // Calls onTouchEvent directly with a down and an up at (10, 10), bypassing
        // dispatchTouchEvent.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A far, then a near reading; screens register for them 500 ms after resuming. */
    static void near() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds a proximity sensor only when none is registered, so repeated calls reuse the one
        // sensor.
        if (sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (float distance : new float[] {5f, 0f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[] {distance}).build());
        }
    }

    /**
     * Stores a TRAINING record with the given target, level and count; the latest such record is
     * what the training choice and saveRecord are checked against below.
     */
    static void saveTraining(int target, int level, int num) {
        WorkoutRecord record = new WorkoutRecord();
        record.setTarget(target);
        record.setLevel(level);
        record.setNum(num);
        record.setType(WorkoutType.TRAINING);
        RecordDatabase.getInstance().insertRecord(RuntimeEnvironment.getApplication(), record);
    }

    static WorkoutRecord latest(WorkoutType type) {
        return RecordDatabase.getInstance().getLatestRecord(RuntimeEnvironment.getApplication(), type);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void clickInPopup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    static void press(Activity screen, int key) {
        // Calls onKeyDown directly, with no key up.
        screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void trainingOpensIntroThenStageTestOrPlan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_training).performClick();
        // Before any record is saved here, the training button opens NowActivity.
        open(main, NowActivity.class);

        // Target 6 with level 2 gives the stage test; level 3, a later target 0, or target 4 with
        // level 0 give the plan, so the latest saved record decides the target.
        saveTraining(6, 0, 0);
        PreferenceStore.setLevel(app, 2);
        assertEquals(TestActivity.class, main.getTrainingScreen());
        PreferenceStore.setLevel(app, 3);
        assertEquals(PlanActivity.class, main.getTrainingScreen());
        PreferenceStore.setLevel(app, 0);
        saveTraining(0, 0, 0);
        assertEquals(PlanActivity.class, main.getTrainingScreen());
        saveTraining(4, 0, 0);
        assertEquals(PlanActivity.class, main.getTrainingScreen());
    }

    @Test
    public void firstTestCountsAdjustsAndSavesTheResult() {
        NowActivity intro = Robolectric.buildActivity(NowActivity.class).setup().get();
        intro.findViewById(R.id.now_btn_ok).performClick();
        Now2Activity test = open(intro, Now2Activity.class);
        // Closes the dialog the test screen shows on opening by its no button.
        clickInDialog(R.id.no);

        tap(test);
        // Two taps in a row count once.
        tap(test);
        assertEquals("1", text(test, R.id.count));
        // 650 ms after the last count: enough for the same input, too soon for another
        ReflectionHelpers.setField(test, "lastCountTime", System.currentTimeMillis() - 650);
        near();
        assertEquals("1", text(test, R.id.count));
        // This second reading counts although lastCountTime was left as set above.
        near();
        assertEquals("2", text(test, R.id.count));

        // Each click on the sound button flips the stored sound setting.
        test.findViewById(R.id.sound).performClick();
        assertFalse(PreferenceStore.isSound(app));
        test.findViewById(R.id.sound).performClick();
        assertTrue(PreferenceStore.isSound(app));

        test.findViewById(R.id.now2_arrow).performClick();
        int[] ids = {R.id.popup_plus, R.id.popup_plus10, R.id.popup_plus50, R.id.popup_subtract,
                R.id.popup_subtract10, R.id.popup_subtract50};
        // Starting from 2 counted reps: plus 1 makes 3, plus 10 makes 13, plus 50 makes 63, then
        // minus 1, 10 and 50 give 62, 52 and 2.
        String[] totals = {"3", "13", "63", "62", "52", "2"};
        for (int i = 0; i < ids.length; i++) {
            clickInPopup(ids[i]);
            assertEquals(totals[i], text(test, R.id.count));
        }
        ((SeekBar) shadowOf(test.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.seekbar)).setProgress(30);
        // The total is the 2 counted reps plus the seek bar's 30.
        assertEquals("32", text(test, R.id.now2_total));
        // The menu key closes the popup.
        press(test, KeyEvent.KEYCODE_MENU);
        assertFalse(shadowOf(test.getApplication()).getLatestPopupWindow().isShowing());
        test.findViewById(R.id.now2_arrow).performClick(); // opened again: the new seek bar keeps the 30
        assertEquals(30, ((SeekBar) WorkoutTest.popup(R.id.seekbar)).getProgress());
        press(test, KeyEvent.KEYCODE_MENU);

        test.findViewById(R.id.now2_complete).performClick();
        // Confirming opens the plan and saves a TEST record of 32 at difficulty 2, a TRAINING
        // record with target 0, difficulty 2 and no reps, and stores difficulty 2 as the level.
        clickInDialog(R.id.yes);
        open(test, PlanActivity.class);
        WorkoutRecord result = latest(WorkoutType.TEST);
        assertEquals(32, result.getNum());
        assertEquals(2, result.getLevel());
        WorkoutRecord training = latest(WorkoutType.TRAINING);
        assertEquals(0, training.getTarget());
        assertEquals(2, training.getLevel());
        assertEquals(0, training.getNum());
        assertEquals(2, PreferenceStore.getLevel(app, 1));
    }

    @Test
    public void saveRecordTakesTheDifficultyFromTheGoalsThresholds() {
        // goal, then counts and the difficulty each gives
        int[][] cases = {
                {0, 10, 0, 11, 1, 20, 1, 21, 2}, {3, 10, 0, 11, 1, 20, 1, 21, 2},
                {6, 20, 0, 21, 1, 35, 1, 36, 2}, {9, 20, 0, 21, 1, 35, 1, 36, 2},
                {12, 35, 0, 36, 1, 50, 1, 51, 2}, {15, 35, 0, 36, 1, 50, 1, 51, 2},
                {18, 50, 0, 51, 1, 64, 1, 65, 2}, {21, 64, 0, 65, 1, 74, 1, 75, 2}, {4, 100, 0}};
        // Each row starts with a goal, then count and difficulty pairs. Goals 0 and 3 step at 10
        // and 20, 6 and 9 at 20 and 35, 12 and 15 at 35 and 50, 18 at 50 and 64, 21 at 64 and 74:
        // a count up to the lower value gives 0, up to the higher gives 1, above it 2. Goal 4
        // gives 0 even at 100.
        for (int[] c : cases) {
            // The TRAINING record saved with level 1 supplies the goal; each saveRecord call adds
            // a TEST record and a TRAINING record with the same target and the new difficulty.
            saveTraining(c[0], 1, 0);
            Now2Activity test = Robolectric.buildActivity(Now2Activity.class).setup().get();
            for (int i = 1; i < c.length; i += 2) {
                test.saveRecord(c[i]);
                WorkoutRecord result = latest(WorkoutType.TEST);
                assertEquals(WorkoutType.TEST, result.getType());
                assertEquals(c[i], result.getNum());
                assertEquals("goal " + c[0] + " count " + c[i], c[i + 1], result.getLevel());
                assertEquals(c[0], latest(WorkoutType.TRAINING).getTarget());
                assertEquals(c[i + 1], latest(WorkoutType.TRAINING).getLevel());
            }
        }
    }

    @Test
    public void sensorReportsLargeChangesOnlyWithTheirDirection() {
        List<Integer> directions = new ArrayList<>();
        // Collects each reported direction in order; accuracy changes are ignored.
        LightSensorListener listener = new LightSensorListener(new LightSensorListener.LightChangeListener() {
            public void onSensorAccuracy(Sensor sensor, int accuracy) {
            }

            public void onLightDirectionChanged(int direction) {
                directions.add(direction);
            }
        }, app);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // rising; too small a fall (under a third of 6); falling; an equal reading counts as rising
        for (float value : new float[] {6f, 4.5f, 0f, 0f}) {
            listener.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[] {value}).build());
        }
        // Here 0 marks a rise and 1 a fall: 6 rises, 4.5 is dropped, 0 falls, and the repeated 0
        // reports a rise.
        assertEquals(List.of(0, 1, 0), directions);
    }

    @Test
    public void stageTestShowsTheLevelAndStartsTheTest() {
        // Target 6 at level 2 with 12 reps sends the training button to the stage test, whose text
        // shows the level 2.
        saveTraining(6, 0, 12);
        PreferenceStore.setLevel(app, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_training).performClick();
        TestActivity stage = open(main, TestActivity.class);
        assertTrue(text(stage, R.id.text01).contains("2"));
        stage.findViewById(R.id.test_btn_start).performClick();
        // Its start button opens the test screen.
        open(stage, Now2Activity.class);
    }
}
