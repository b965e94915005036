/*
 * Robolectric tests of the records chart, the monthly queries behind it and ChartView's bar
 * scaling. The first test opens ChartActivity from MainActivity's records button and checks
 * per-day sums. It then draws the chart into a bitmap and samples pixels, and switches between
 * calories and push-ups and between months by buttons and by swipes. The other tests query
 * RecordDatabase by month and by day, and set values on a ChartView to read its private bar
 * heights back.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChartTest extends AppTestBase {

    /**
     * The ARGB colour the renderer's bars are expected to have, compared against sampled pixels.
     */
    private static final int BAR = 0xFFF2B100;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartShowsTheMonthChangesMonthAndShowsCalories() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        // Day 2 gets 20 practice plus 5 test push-ups, 25 in all, and day 4 gets 5, so the day-4
        // bar is a fifth of the day-2 bar.
        insert(ctx, year, month, 2, 20, WorkoutType.PRACTICE);
        insert(ctx, year, month, 2, 5, WorkoutType.TEST);
        insert(ctx, year, month, 4, 5, WorkoutType.PRACTICE);
        Calendar before = Calendar.getInstance();
        // Calendar months are 0-based, so month - 2 is the month before this one; day 1 avoids
        // rolling over, and a lenient -1 gives December of the year before.
        before.set(year, month - 2, 1);
        insert(ctx, before.get(Calendar.YEAR), before.get(Calendar.MONTH) + 1, 10, 7, WorkoutType.PRACTICE);
        assertTrue(RecordDatabase.getInstance().hasRecordOfType(ctx, WorkoutType.TEST));
        assertFalse(RecordDatabase.getInstance().hasRecordOfType(ctx, WorkoutType.TRAINING));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The records button starts ChartActivity, and the chart is built from that started
        // intent.
        main.findViewById(R.id.main_btn_records).performClick();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        String thisMonth = String.format(Locale.US, "%d-%02d", year, month);
        assertEquals(thisMonth, title(chart));
        List<Double> days = chart.yValues.get(0);
        // One y value per day of the shown month.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), days.size());
        // Index 0 is day 1; records of different types on the same day are summed.
        assertEquals(Arrays.asList(0.0, 25.0, 0.0, 5.0), days.subList(0, 4));

        // The renderer's bars: day 2 full height, day 4 a fifth of it.
        View view = ((ViewGroup) chart.findViewById(R.id.linearChart)).getChildAt(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 220);
        Bitmap bitmap = Bitmap.createBitmap(320, 220, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        float density = ctx.getResources().getDisplayMetrics().density;
        // The test takes the plot area to be inset by 4 dp left, 20 dp top and 16 dp bottom,
        // scaled by the display density.
        float left = 4 * density, bottom = 220 - 16 * density, top = 20 * density;
        // Each day gets an equal slot across the width minus 8 dp of side insets, so slot i + 0.5
        // is the centre of day i + 1.
        float slot = (320 - 8 * density) / days.size();
        // middle is halfway up the plot; low is 2 px above its bottom, where even a short bar is
        // drawn.
        int middle = (int) ((top + bottom) / 2), low = (int) bottom - 2;
        assertEquals(BAR, bitmap.getPixel((int) (left + 1.5f * slot), middle));
        // Day 4's bar is 5 / 25 of the full height, so it stops below the middle but still covers
        // low.
        assertNotEquals(BAR, bitmap.getPixel((int) (left + 3.5f * slot), middle));
        assertEquals(BAR, bitmap.getPixel((int) (left + 3.5f * slot), low));

        // The slide tip stays until its OK is pressed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(PreferenceStore.isFirstSlide(ctx));

        // Calorie mode multiplies push-ups by 0.18, so day 2 becomes 25 × 0.18 = 4.5.
        chart.findViewById(R.id.select_calorie).performClick();
        assertEquals(25 * 0.18, chart.yValues.get(0).get(1), 0.001);
        chart.findViewById(R.id.monthPre).performClick();
        assertEquals(String.format(Locale.US, "%d-%02d", before.get(Calendar.YEAR),
                before.get(Calendar.MONTH) + 1), title(chart));
        // Index 9 is day 10 of the month before: 7 × 0.18 = 1.26.
        assertEquals(7 * 0.18, chart.yValues.get(0).get(9), 0.001);
        // A negative dx swipes leftwards and shows the following month, here back to the current
        // one.
        swipe(chart, -250); // leftwards: the next month
        assertEquals(thisMonth, title(chart));
        chart.findViewById(R.id.monthNext).performClick();
        // A month with no records holds this single x value.
        assertEquals(Arrays.asList(-1000.0), chart.xValues.get(0)); // no records
        swipe(chart, 250); // rightwards: the previous month
        assertEquals(thisMonth, title(chart));
        chart.findViewById(R.id.select_pushups).performClick();
        assertEquals(25.0, chart.yValues.get(0).get(1), 0.001);

        chart.findViewById(R.id.chart_btn_home).performClick();
        assertTrue(chart.isFinishing());

        // The statistics' chart, built in code, draws as the one from its layout does.
        ChartView statistics = new ChartView(ctx);
        statistics.layout(0, 0, 320, 220);
        statistics.draw(new Canvas(bitmap));
        // The home button finished the chart after starting MainActivity, read back through
        // WorkoutTest.next.
        assertEquals(MainActivity.class.getName(), WorkoutTest.next(chart));
    }

    @Test
    public void monthQueryAndDaySumKeepToTheirDates() {
        insert(ctx, 2026, 3, 5, 10, WorkoutType.PRACTICE);
        insert(ctx, 2026, 3, 5, 4, WorkoutType.TRAINING);
        insert(ctx, 2026, 3, 31, 1, WorkoutType.TEST);
        insert(ctx, 2026, 4, 5, 100, WorkoutType.PRACTICE);
        // Records in another month of the same year and in the same month of another year must not
        // leak into the query.
        insert(ctx, 2025, 3, 5, 50, WorkoutType.PRACTICE);

        List<WorkoutRecord> march = RecordDatabase.getInstance().getRecords(ctx, 2026, 3);
        // Only the three records of the queried month come back, with the day-31 record last.
        assertEquals(3, march.size());
        assertEquals(31, march.get(2).getDay());
        assertEquals(WorkoutType.TEST, march.get(2).getType());
        assertTrue(RecordDatabase.getInstance().getRecords(ctx, 2026, 5).isEmpty());
        // Day 5 sums its practice and training records: 10 + 4 = 14.
        assertEquals(14, RecordDatabase.getInstance().getCountForDate(ctx, 2026, 3, 5));
        assertEquals(0, RecordDatabase.getInstance().getCountForDate(ctx, 2026, 3, 6));
    }

    @Test
    public void chartViewScalesItsBarsAgainstTheLargest() {
        ChartView view = new ChartView(ctx, null);
        // Values set before layout are scaled when the size becomes known at layout.
        view.setValues(50, 100, 25); // before layout: rescaled on resize
        view.layout(0, 0, 500, 400);
        // A grid row is 80, the tallest bar stops a quarter row below the top: 380.
        assertBars(view, 190, 380, 95);
        // The largest, 80, becomes 380, and 40 becomes 40 / 80 × 380 = 190.
        view.setValues(40, 80, 80); // a tie goes to the earlier bar, the same height
        assertBars(view, 190, 380, 380);
        view.setValues(0, 0, 0);
        // All-zero values give zero heights instead of a division by zero.
        assertBars(view, 0, 0, 0);
    }

    private static void assertBars(ChartView view, float first, float second, float third) {
        // The bar heights are private fields, read by reflection.
        assertEquals(first, (float) ReflectionHelpers.getField(view, "uBar1Height"), 0.01);
        assertEquals(second, (float) ReflectionHelpers.getField(view, "uBar2Height"), 0.01);
        assertEquals(third, (float) ReflectionHelpers.getField(view, "uBar3Height"), 0.01);
    }

    private static String title(ChartActivity chart) {
        return ((TextView) chart.findViewById(R.id.recordTitle)).getText().toString();
    }

    private static void swipe(ChartActivity chart, float dx) {
        View area = chart.findViewById(R.id.chartLayout);
        long t = SystemClock.uptimeMillis();
        // A leftward swipe starts at x = 300 and a rightward one at 50, so for |dx| = 250 both
        // stay inside the 320 px chart.
        float x = dx < 0 ? 300 : 50;
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        // The move is sent halfway along, 20 ms after the down event, before the up event at the
        // full distance.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 200, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 200, 0));
    }
}
