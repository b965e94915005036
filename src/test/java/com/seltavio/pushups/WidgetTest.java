/*
 * Tests the home screen widget: its provider metadata, the numbers and arrow an update broadcast
 * shows with and without records, its tap opening the main screen, and the widget help screen's
 * back key. A proxy replaces the widget manager's service before each test and keeps the views
 * handed to updateAppWidgetProvider, which update() then inflates to read.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Calendar;

public class WidgetTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Last views sent to the proxy; update() clears it before each broadcast.
     */
    private RemoteViews sent;

    // Robolectric's widget manager has no service for provider-wide updates: keep what is sent.
    @Before
    public void catchWidgetUpdates() throws Exception {
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        // Every service call returns null; only updateAppWidgetProvider is recorded, its second
        // argument being the views.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(ctx), "mService", Proxy.newProxyInstance(
                service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        sent = (RemoteViews) args[1];
                    }
                    return null;
                }));
    }

    @Test
    public void updateWithoutRecordsShowsZerosAndTapOpensMain() throws Exception {
        ComponentName provider = new ComponentName(ctx, WidgetProvider.class);
        // The receiver's metadata must point at the widget_provider XML.
        assertEquals(R.xml.widget_provider, ctx.getPackageManager().getReceiverInfo(provider,
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        View widget = update();
        assertEquals("0", text(widget, R.id.daily));
        assertEquals("0", text(widget, R.id.weekly));
        // With nothing saved, both numbers are 0 and the arrow points down.
        assertEquals(R.drawable.arrow_down, arrow(widget));
        // Clicking the inflated view fires the widget's tap intent, which starts MainActivity.
        widget.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateShowsDailyAverageSinceFirstRecordAndWeekTotal() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -14); // the first record, before this week
        // A TEST record of 20 two weeks ago sets the start of the daily average and adds to its
        // total.
        ChartTest.insert(ctx, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH), 20, WorkoutType.TEST);
        Calendar today = Calendar.getInstance();
        for (int num : new int[] {6, 4}) {
            ChartTest.insert(ctx, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                    today.get(Calendar.DAY_OF_MONTH), num, WorkoutType.PRACTICE);
        }

        View widget = update();
        assertEquals("2", text(widget, R.id.daily)); // 30 over 15 days
        assertEquals("10", text(widget, R.id.weekly));
        // This week's average per day, against the daily 2.
        int weekAverage = 10 / today.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 on Sunday to 7, so the expected arrow changes by weekday: on
        // Tuesday 10 / 3 is 3 and the arrow is up, on Saturday 10 / 7 is 1 and it is down.
        assertEquals(weekAverage < 2 ? R.drawable.arrow_down : R.drawable.arrow_up, arrow(widget));
    }

    @Test
    public void widgetHelpBackLeadsToOptions() {
        WidgetSubActivity help = Robolectric.buildActivity(WidgetSubActivity.class).setup().get();
        View title = help.findViewById(R.id.title_bar);
        assertEquals(ctx.getString(R.string.widget_help),
                ((TextView) ((ViewGroup) title.getParent()).getChildAt(1)).getText().toString());
        WorkoutTest.key(help, KeyEvent.KEYCODE_BACK);
        assertTrue(help.isFinishing());
        // Back finishes the help screen and opens the options screen.
        assertEquals(OptionsActivity.class.getName(), WorkoutTest.next(help));
    }

    private View update() {
        sent = null;
        // The component makes the broadcast reach WidgetProvider for widget id 1; idling the main
        // looper delivers it before the caught views are applied into a new FrameLayout.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(ctx, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        shadowOf(Looper.getMainLooper()).idle();
        return sent.apply(ctx, new FrameLayout(ctx));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int arrow(View widget) {
        // Reads which drawable resource the arrow image was created from.
        return shadowOf(((ImageView) widget.findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId();
    }
}
