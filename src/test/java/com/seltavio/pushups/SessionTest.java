/*
 * Walks the training cycle across PlanActivity, SelectActivity, DoActivity, RestActivity,
 * TaskActivity, ExitActivity and CongratulationsActivity, using TrainingFlowTest's shared
 * navigation and record helpers. State passes between screens through PreferenceStore and the
 * record database. saveTraining seeds the latest training record with target, difficulty level and
 * reps, the screens update that record, and latest reads it back. Each test builds its first
 * screen directly and then follows the activity each screen starts through open, so steps run in
 * the order the app would show them.
 */
package com.seltavio.pushups;

import static com.seltavio.pushups.TrainingFlowTest.clickInDialog;
import static com.seltavio.pushups.TrainingFlowTest.clickInPopup;
import static com.seltavio.pushups.TrainingFlowTest.latest;
import static com.seltavio.pushups.TrainingFlowTest.near;
import static com.seltavio.pushups.TrainingFlowTest.open;
import static com.seltavio.pushups.TrainingFlowTest.press;
import static com.seltavio.pushups.TrainingFlowTest.saveTraining;
import static com.seltavio.pushups.TrainingFlowTest.tap;
import static com.seltavio.pushups.TrainingFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.seltavio.pushups.backup.BackupRecord;
import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The plan and its difficulty buttons, a workout's sets and rests, an abort, the feedback and exit screens. */
public class SessionTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a DoActivity set and, while the first-popup flag is set, dismisses that popup with
     * its OK button so later taps reach the counter.
     */
    private DoActivity startSet() {
        DoActivity set = Robolectric.buildActivity(DoActivity.class).setup().get();
        if (PreferenceStore.isFirstPopup(app)) {
            clickInDialog(R.id.ok);
        }
        return set;
    }

    /** Presses a feedback button on a new TaskActivity and opens the screen it leads to. */
    private static Activity feedback(int button, Class<? extends Activity> expected) {
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class).setup().get();
        task.findViewById(button).performClick();
        return open(task, expected);
    }

    /**
     * Checks the latest training record's target and difficulty, with its rep count at 0.
     */
    private static void assertTraining(int target, int level) {
        assertEquals(target, latest(WorkoutType.TRAINING).getTarget());
        assertEquals(level, latest(WorkoutType.TRAINING).getLevel());
        assertEquals(0, latest(WorkoutType.TRAINING).getNum());
    }

    @Test
    public void planShowsTheSetsAndItsButtonsPickTheDifficulty() {
        saveTraining(7, 2, 0);
        PreferenceStore.setLevel(app, 3);
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class).setup().get();
        // getSets returns five set sizes followed by their total at index 5; the plan shows the
        // five joined by spaces, then the total.
        int[] sets = SetCalculator.getSets(app, 7, 2);
        assertEquals(sets[0] + " " + sets[1] + " " + sets[2] + " " + sets[3] + " " + sets[4] + " ", text(plan, R.id.num));
        assertEquals(sets[5] + "", text(plan, R.id.total));
        // Stored level 3 with difficulty 2 reads as 3-2 with the hard label, the progress bar
        // shows 33 and step 3 is drawn green.
        assertEquals(app.getString(R.string.level_prefix) + " 3-2(" + app.getString(R.string.hard) + ")", text(plan, R.id.level_name));
        assertEquals(33, ((ProgressBar) plan.findViewById(R.id.progress01)).getProgress());
        assertEquals(R.drawable.step_green, shadowOf(plan.findViewById(R.id.sign3).getBackground()).getCreatedFromResId());

        // Buttons are in difficulty order 0, 1, 2. The one bold on entry is the previous choice,
        // at index (level + 2) % 3. So index 2, the seeded difficulty, is bold on the first pass,
        // then 0, then 1.
        int[] buttons = {R.id.button50, R.id.button75, R.id.button100};
        for (int level = 0; level < 3; level++) {
            plan.findViewById(R.id.adjust_level_button).performClick();
            SelectActivity select = open(plan, SelectActivity.class);
            assertEquals(Typeface.DEFAULT_BOLD, ((Button) select.findViewById(buttons[(level + 2) % 3])).getTypeface());
            View button = select.findViewById(buttons[level]);
            // Pressing a button dims it to half alpha and cancelling the touch restores it. The
            // click then saves a record with the same target and the new difficulty.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(0.5f, button.getAlpha(), 0f);
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            assertEquals(1f, button.getAlpha(), 0f);
            button.performClick();
            assertEquals(7, latest(WorkoutType.TRAINING).getTarget());
            assertEquals(level, latest(WorkoutType.TRAINING).getLevel());
            plan = open(select, PlanActivity.class);
        }
        // Starting the workout resets the repeat counter from 3 to 0.
        PreferenceStore.setRepeat(app, 3);
        plan.findViewById(R.id.plan_btn_start).performClick();
        open(plan, DoActivity.class);
        assertEquals(0, PreferenceStore.getRepeat(app));
    }

    @Test
    public void workoutCountsEachSetDownAndRestsBetween() {
        saveTraining(0, 0, 0);
        int planRecord = latest(WorkoutType.TRAINING).getId();
        DoActivity set = startSet();
        int[] ids = {R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.dopush_total};
        String shown = "";
        for (int id : ids) {
            shown += text(set, id) + " ";
        }
        // Target 0 at difficulty 0 gives sets 3 4 3 3 4, totalling 17. Opening the set also stores
        // the workout start time.
        assertEquals("3 4 3 3 4 17 ", shown);
        assertTrue(PreferenceStore.getWorkoutStartTime(app) > 0);

        // Counted: a tap; a change of input 900 ms on; the same input 600 ms on.
        tap(set);
        assertEquals("2", text(set, R.id.count));
        // Backdating lastCountTime gives the elapsed time between counts without sleeping the
        // test.
        ReflectionHelpers.setField(set, "lastCountTime", System.currentTimeMillis() - 900);
        near();
        assertEquals("1", text(set, R.id.count));
        ReflectionHelpers.setField(set, "lastCountTime", System.currentTimeMillis() - 600);
        near();
        // The third rep ends set 1: a new record with 3 reps replaces the plan record, and the
        // stored record becomes 3.
        RestActivity rest = open(set, RestActivity.class);
        WorkoutRecord done = latest(WorkoutType.TRAINING);
        assertTrue(done.getId() != planRecord);
        assertEquals(3, done.getNum());
        assertEquals(3, PreferenceStore.getRecord(app));

        // The rest counts down from 60 once a second on the main looper, and nothing starts before
        // the countdown ends.
        assertEquals("60", text(rest, R.id.rest_count));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59", text(rest, R.id.rest_count));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertNull(shadowOf(rest).peekNextStartedActivity());
        // Robolectric's frames delay each tick a few ms, so 60 ticks end a moment past 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        set = open(rest, DoActivity.class);
        // Set 2 shows its 4 reps.
        assertEquals("4", text(set, R.id.count));

        // Complete adds set 2's 4 reps and skip cuts the rest short. On set 3, continue in the
        // menu key's popup adds its 3, reaching 10 in the same record.
        set.findViewById(R.id.dopush_complete).performClick();
        rest = open(set, RestActivity.class);
        rest.findViewById(R.id.rest_btn_skip).performClick();
        set = open(rest, DoActivity.class);
        press(set, KeyEvent.KEYCODE_MENU);
        clickInPopup(R.id.continue1);
        open(set, RestActivity.class);
        assertEquals(done.getId(), latest(WorkoutType.TRAINING).getId());
        assertEquals(10, latest(WorkoutType.TRAINING).getNum());

        // Set 4 adds 3 for 13. Set 5 adds 4 for the full 17, leads to TaskActivity with Abort
        // false and resets the repeat counter.
        startSet().findViewById(R.id.dopush_complete).performClick();
        assertEquals(13, latest(WorkoutType.TRAINING).getNum());
        set = startSet();
        set.findViewById(R.id.dopush_complete).performClick();
        TaskActivity task = open(set, TaskActivity.class);
        assertFalse(task.getIntent().getBooleanExtra("Abort", true));
        assertEquals(17, latest(WorkoutType.TRAINING).getNum());
        assertEquals(0, PreferenceStore.getRepeat(app));
    }

    @Test
    public void abortStoresTheRepsDoneAndHidesEasy() {
        saveTraining(0, 0, 0);
        int planRecord = latest(WorkoutType.TRAINING).getId();
        DoActivity set = startSet();
        // One tap, then back and yes, aborts set 1 and stores the single rep in a new record.
        tap(set);
        press(set, KeyEvent.KEYCODE_BACK);
        clickInDialog(R.id.yes);
        open(set, TaskActivity.class);
        assertTrue(latest(WorkoutType.TRAINING).getId() != planRecord);
        assertEquals(1, latest(WorkoutType.TRAINING).getNum());

        // On the second set: the first set's 3 and one rep of its 4, in the same record.
        PreferenceStore.setRepeat(app, 1);
        saveTraining(0, 0, 3);
        int firstSet = latest(WorkoutType.TRAINING).getId();
        set = startSet();
        tap(set);
        press(set, KeyEvent.KEYCODE_BACK);
        clickInDialog(R.id.yes);
        TaskActivity task = open(set, TaskActivity.class);
        assertEquals(firstSet, latest(WorkoutType.TRAINING).getId());
        assertEquals(4, latest(WorkoutType.TRAINING).getNum());
        // After an abort the repeat counter returns to 0, and the easy button is hidden and has no
        // click listener.
        assertEquals(0, PreferenceStore.getRepeat(app));
        assertEquals(View.INVISIBLE, task.findViewById(R.id.task_btn_easy).getVisibility());
        assertFalse(task.findViewById(R.id.task_btn_easy).hasOnClickListeners());
    }

    @Test
    public void lastSetPastLevelEightCongratulates() {
        // Level 9 with repeat 4 makes this the last set; completing it opens
        // CongratulationsActivity with the keep text, and its exit button finishes it.
        saveTraining(21, 0, 100);
        PreferenceStore.setLevel(app, 9);
        PreferenceStore.setRepeat(app, 4);
        DoActivity set = startSet();
        set.findViewById(R.id.dopush_complete).performClick();
        CongratulationsActivity done = open(set, CongratulationsActivity.class);
        assertEquals(app.getString(R.string.keep), text(done, R.id.text01));
        done.findViewById(R.id.congratulations_btn_exit).performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void feedbackBelowTheTopMovesTargetOrDifficulty() {
        // The start is rounded down to whole seconds and set a minute back. The backup record
        // written on feedback keeps it exactly, ends after it and holds the 30 reps.
        long start = System.currentTimeMillis() / 1000 * 1000 - 60000;
        PreferenceStore.setWorkoutStartTime(app, start);
        saveTraining(4, 1, 30);
        feedback(R.id.task_btn_easy, ExitActivity.class);
        BackupRecord backup = RecordDatabase.getInstance().getBackupRecords(app, 0).get(0);
        assertEquals(start, backup.getStartTime());
        assertTrue(backup.getEndTime() > start);
        assertEquals(30, backup.getCount());
        // Easy raises target 4 to 5 at the same difficulty, in a fresh record with 0 reps.
        assertTraining(5, 1);

        // Right saves no new record. Each hard first lowers the difficulty from 1 to 0, then the
        // target from 5 to 4.
        int unchanged = latest(WorkoutType.TRAINING).getId();
        feedback(R.id.task_btn_right, ExitActivity.class);
        assertEquals(unchanged, latest(WorkoutType.TRAINING).getId());
        feedback(R.id.task_btn_hard, ExitActivity.class);
        assertTraining(5, 0);
        feedback(R.id.task_btn_hard, ExitActivity.class);
        assertTraining(4, 0);

        // Dropping below a stage lowers the stored level; target 0 easy stays.
        saveTraining(6, 0, 0);
        PreferenceStore.setLevel(app, 3);
        feedback(R.id.task_btn_hard, ExitActivity.class);
        assertTraining(5, 0);
        // Target 6 falling to 5 lowers the stored level from 3 to 2.
        assertEquals(2, PreferenceStore.getLevel(app, 1));
        saveTraining(0, 0, 0);
        feedback(R.id.task_btn_hard, ExitActivity.class);
        assertTraining(0, 0);
    }

    @Test
    public void feedbackAtTheTopTargetTunesTheExtraReps() {
        // Target 23 is the top. Right there leads to CongratulationsActivity, and easy or hard
        // lead to ChartActivity, leaving target and difficulty alone and adjusting finishDiff and
        // rc instead.
        saveTraining(23, 1, 0);
        feedback(R.id.task_btn_right, CongratulationsActivity.class);
        feedback(R.id.task_btn_easy, ChartActivity.class);
        assertTraining(23, 1);
        assertEquals(1, PreferenceStore.getFinishDiff(app));
        int rc = PreferenceStore.getRc(app);
        // Each easy raises finishDiff by one and adds between 1 and 3 to rc. Each hard steps
        // finishDiff back one and lowers rc by 1 or 2. At finishDiff 0, rc is 0.
        assertTrue(rc >= 1 && rc <= 3);
        feedback(R.id.task_btn_easy, ChartActivity.class);
        assertEquals(2, PreferenceStore.getFinishDiff(app));
        int more = PreferenceStore.getRc(app);
        assertTrue(more > rc && more <= rc + 3);

        feedback(R.id.task_btn_hard, ChartActivity.class);
        assertEquals(1, PreferenceStore.getFinishDiff(app));
        assertTrue(PreferenceStore.getRc(app) >= more - 2 && PreferenceStore.getRc(app) < more);
        feedback(R.id.task_btn_hard, ChartActivity.class);
        assertEquals(0, PreferenceStore.getFinishDiff(app));
        assertEquals(0, PreferenceStore.getRc(app));
        // With no easy left to undo, hard steps the difficulty back as below the top.
        feedback(R.id.task_btn_hard, ExitActivity.class);
        assertTraining(23, 0);
    }

    @Test
    public void exitShowsTheStageProgressAndOffersAReminderOnce() {
        // Each case gives the target, the stored level, the reps and the progress expected on
        // ExitActivity's bar.
        int[][] cases = {{6, 2, 0, 100}, {6, 3, 0, 0}, {3, 2, 5, 25}, {5, 2, 0, 66}};
        for (int[] c : cases) {
            saveTraining(c[0], 0, c[2]);
            PreferenceStore.setLevel(app, c[1]);
            ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
            assertEquals(c[3], ((ProgressBar) exit.findViewById(R.id.progress01)).getProgress());
        }
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        // The first press of the record button offers a reminder, and yes opens
        // ReminderSettingsActivity with the alarm stored as on. A later ExitActivity's record
        // button goes straight to ChartActivity.
        exit.findViewById(R.id.exit_btn_record).performClick();
        clickInDialog(R.id.yes);
        open(exit, ReminderSettingsActivity.class);
        assertEquals(1, (int) RecordDatabase.getInstance().getAlarmSettings(app).getTurnOn());

        exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        exit.findViewById(R.id.exit_btn_record).performClick();
        open(exit, ChartActivity.class);
    }
}
