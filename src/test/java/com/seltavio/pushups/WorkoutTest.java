/*
 * Tests the free workout screen: reps counted by touch and by proximity readings under minimum
 * gaps, the record and today's record kept in PreferenceStore, the PRACTICE record saved on
 * completion, the statistics screen's flags, and the popup's plus and minus steps against the seek
 * bar's ends. The static helpers popup, next and key are also called from the other test classes.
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
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Calendar;

public class WorkoutTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void freeWorkoutCountsAndShowsStatisticsWithNewRecord() throws Exception {
        SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor is added before the screen opens so it has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_btn_workout).performClick();
        // Built from the intent the workout button started.
        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The sensor is listened to from 500 ms after resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        tap(workout); // the first rep counts
        tap(workout); // within 500 ms of it: not counted
        // A real wait of 650 ms: past the 500 ms touch gap but short of the 800 ms touch-to-sensor
        // gap.
        Thread.sleep(650);
        near(sensors); // touch to sensor needs 800 ms: not counted
        assertEquals("1", text(workout, R.id.count));
        near(sensors); // sensor after sensor needs 500 ms: counted
        assertEquals("2", text(workout, R.id.count));
        // With no earlier record the shown record equals the count and the gap to it is 0.
        assertEquals("2", text(workout, R.id.workout_record));
        assertEquals("0", text(workout, R.id.workout_gap));
        workout.findViewById(R.id.sound).performClick();
        // The sound button turns the stored sound setting off.
        assertFalse(PreferenceStore.isSound(ctx));

        // Completing finishes the screen, stores 2 as both the record and today's record, and
        // saves a PRACTICE record of 2 dated today.
        workout.findViewById(R.id.workout_complete).performClick();
        assertTrue(workout.isFinishing());
        assertEquals(2, PreferenceStore.getRecord(ctx));
        assertEquals(2, PreferenceStore.getTodayRecord(ctx));
        WorkoutRecord saved = RecordDatabase.getInstance().getLatestRecord(ctx, WorkoutType.PRACTICE);
        assertEquals(2, saved.getNum());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), saved.getDay());

        StatisticActivity statistic = Robolectric.buildActivity(StatisticActivity.class,
                shadowOf(workout).getNextStartedActivity()).setup().get();
        // The statistics screen built from the completion intent shows the total and both new
        // record lines.
        assertEquals(ctx.getString(R.string.statistic_total, 2), text(statistic, R.id.statistic_total));
        assertEquals(View.VISIBLE, statistic.findViewById(R.id.statistic_record).getVisibility());
        assertEquals(View.VISIBLE, statistic.findViewById(R.id.statistic_day_record).getVisibility());
        statistic.findViewById(R.id.statistic_btn_ok).performClick();
        // Its OK button returns to the main screen.
        assertEquals(MainActivity.class.getName(), next(statistic));
    }

    @Test
    public void completeSetsRecordAndDayRecordOnlyWhenBeaten() {
        // Record 3 and today's record 4, plus an earlier workout of 2 today, so 3 more reps tie
        // the record but bring the day to 5.
        PreferenceStore.setRecord(ctx, 3);
        PreferenceStore.setTodayRecord(ctx, 4);
        Calendar today = Calendar.getInstance();
        ChartTest.insert(ctx, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH), 2, WorkoutType.PRACTICE); // an earlier workout today

        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        workout.findViewById(R.id.workout_arrow).performClick();
        for (int i = 0; i < 3; i++) {
            // Three plus steps on the popup count 3 reps.
            popup(R.id.popup_plus).performClick();
        }
        // Equal to the record: no new record.
        assertEquals("3", text(workout, R.id.workout_record));
        assertEquals("0", text(workout, R.id.workout_gap));
        // Completing from the popup passes NewRecord false, TempCount 3 and NewDayRecord true: 3
        // only ties the record 3, while 2 + 3 = 5 beats the day record 4, which becomes 5.
        popup(R.id.popup_btn_complete).performClick();
        Intent stats = shadowOf(workout).getNextStartedActivity();
        assertFalse(stats.getBooleanExtra("NewRecord", true));
        assertEquals(3, stats.getIntExtra("TempCount", 0));
        assertTrue(stats.getBooleanExtra("NewDayRecord", false));
        assertEquals(3, PreferenceStore.getRecord(ctx));
        assertEquals(5, PreferenceStore.getTodayRecord(ctx));

        StatisticActivity statistic = Robolectric.buildActivity(StatisticActivity.class, stats).setup().get();
        assertEquals(ctx.getString(R.string.statistic_total, 3), text(statistic, R.id.statistic_total));
        // A tied record hides its line; the new day record shows.
        assertEquals(View.GONE, statistic.findViewById(R.id.statistic_record).getVisibility());
        assertEquals(View.VISIBLE, statistic.findViewById(R.id.statistic_day_record).getVisibility());
        // Back on the statistics screen also returns to main.
        key(statistic, KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.class.getName(), next(statistic));

        // An empty workout: the day's 5 does not beat the day record 5.
        WorkoutActivity again = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        again.findViewById(R.id.workout_complete).performClick();
        assertFalse(shadowOf(again).getNextStartedActivity().getBooleanExtra("NewDayRecord", true));
        assertEquals(5, PreferenceStore.getTodayRecord(ctx));
    }

    @Test
    public void popupStepsStopAtTheSeekBarEnds() {
        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        // Sets the counted reps directly; the seek bar's value is added on top of them.
        workout.count = 20; // twenty reps counted
        // The menu key opens the popup, and pressed again closes it.
        key(workout, KeyEvent.KEYCODE_MENU);
        SeekBar seekBar = (SeekBar) popup(R.id.seekbar);

        popup(R.id.popup_plus10).performClick();
        popup(R.id.popup_plus50).performClick();
        popup(R.id.popup_plus50).performClick(); // 60 + 50 passes the end: only 40 added
        popup(R.id.popup_plus10).performClick(); // at the end: nothing added
        // Steps of 10, 50, 40 and 0 put the seek bar at its end of 100, so the count is 20 + 100 =
        // 120.
        assertEquals(100, seekBar.getProgress());
        assertEquals("120", text(workout, R.id.count));
        // With no stored record the shown record follows the count.
        assertEquals("120", text(workout, R.id.workout_record));
        key(workout, KeyEvent.KEYCODE_MENU);
        key(workout, KeyEvent.KEYCODE_MENU); // opened again: the new seek bar keeps the 100
        seekBar = (SeekBar) popup(R.id.seekbar);
        assertEquals(100, seekBar.getProgress());

        seekBar.setProgress(3);
        // Moving the seek bar to 3 gives 20 + 3 = 23.
        assertEquals("23", text(workout, R.id.count));
        popup(R.id.popup_subtract10).performClick(); // 3 from the seek bar, 7 from the counted reps
        assertEquals(0, seekBar.getProgress());
        assertEquals("13", text(workout, R.id.count));
        popup(R.id.popup_subtract50).performClick(); // never below zero
        assertEquals("0", text(workout, R.id.count));
        popup(R.id.popup_subtract10).performClick();
        assertEquals("0", text(workout, R.id.count));
        // The shown record follows the count down to 0.
        assertEquals("0", text(workout, R.id.workout_record));

        key(workout, KeyEvent.KEYCODE_MENU);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    static View popup(int id) {
        // The latest popup window's content, where its buttons and seek bar live.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(id);
    }

    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void key(Activity activity, int code) {
        // Sends down and up through the decor view, so the activity's whole key dispatch runs.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // Touches at (100, 300) through dispatchTouchEvent, the up 100 ms after the down, stamped
        // with the uptime clock.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    private static void near(SensorManager sensors) {
        // Expects a proximity sensor added beforehand; sends a far reading of 5, then a near one
        // of 0.
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        for (float distance : new float[] {5f, 0f}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
        }
    }
}
