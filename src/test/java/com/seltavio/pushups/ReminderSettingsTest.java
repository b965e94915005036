/*
 * Checks ReminderSettingsActivity, reached from Options row 3, against the notification channel
 * and AlarmManager under Robolectric. openFromOptions follows the intent Options starts. leave
 * exits by the up button or the back key, asserts the return to Options, then drives the rest of
 * the lifecycle before the stored settings and alarm are read. The screen shows on/off and
 * vibration from the channel, so a test can seed the channel to control the rows and what gets
 * stored.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class ReminderSettingsTest extends AppTestBase {
    /**
     * Id of the reminder notification channel; the screen creates and reads the channel under this
     * id, and the seeded channel must match it.
     */
    private static final String CHANNEL = "com.seltavio.pushups.CHANNEL_ID_PUSHUP";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Options row 3 opens the reminder screen, and the screen's leaving goes back to Options. */
    private ActivityController<ReminderSettingsActivity> openFromOptions() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ListView list = options.findViewById(R.id.listView1);
        // The intent Options starts is reused to build the screen as Options would launch it.
        shadowOf(list).performItemClick(3);
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(ReminderSettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ReminderSettingsActivity.class, next).setup();
    }

    /**
     * With up set, the home item is selected; otherwise the back key is sent. Either way Options
     * must start and this screen must finish.
     */
    private static void leave(ActivityController<ReminderSettingsActivity> screen, boolean up) {
        if (up) {
            screen.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        } else {
            screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        // Finishing the lifecycle first lets any work the screen does on pause, stop or destroy
        // take effect before assertions.
        screen.pause().stop().destroy();
    }

    private static View row(ReminderSettingsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listView1);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void leavingStoresSettingsAndSetsAlarmAtShownTime() {
        // The first visit creates the channel; the alarm stays off and nothing is scheduled.
        leave(openFromOptions(), false);
        // A first visit leaves the channel behind but schedules no alarm.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(CHANNEL));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        // The second visit reads the channel's state back: the alarm is on, and every row clicks.
        ActivityController<ReminderSettingsActivity> screen = openFromOptions();
        assertTrue(((CheckBox) row(screen.get(), 0).findViewById(R.id.list_item_checkbox)).isChecked());
        ListView list = screen.get().findViewById(R.id.listView1);
        // Row 2, the time row, is enabled while the switch is on.
        assertTrue(list.getAdapter().isEnabled(2));
        shadowOf(list).performItemClick(2);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 06:05 and confirmed; the row then shows zero-padded hours and
        // minutes in the normal title colour.
        dialog.updateTime(6, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View time = row(screen.get(), 2);
        assertEquals("06:05", ((TextView) time.findViewById(R.id.detail_text)).getText().toString());
        assertEquals(app.getColor(R.color.title_text),
                ((TextView) time.findViewById(R.id.title_text)).getCurrentTextColor());
        leave(screen, false);

        // Leaving with the alarm on shows the alarm-set toast and stores turn-on 1 with the chosen
        // hour and minute. It also schedules the next 06:05 still ahead of now.
        assertEquals(app.getString(R.string.alarm_set), ShadowToast.getTextOfLatestToast());
        TrainingRecord stored = RecordDatabase.getInstance().getAlarmSettings(app);
        assertEquals(1, (int) stored.getTurnOn());
        assertEquals(6, (int) stored.getHours());
        assertEquals(5, (int) stored.getMinutes());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm's PendingIntent targets AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void channelStateIsReadBackAndOffGreysTheRows() {
        // A channel the user turned off (importance NONE) with vibration on.
        NotificationChannel off = new NotificationChannel(CHANNEL, "x", NotificationManager.IMPORTANCE_NONE);
        off.enableVibration(true);
        app.getSystemService(NotificationManager.class).createNotificationChannel(off);

        ActivityController<ReminderSettingsActivity> screen = openFromOptions();
        ListView list = screen.get().findViewById(R.id.listView1);
        // Importance NONE shows the switch off, while row 4's checkbox follows the channel's
        // vibration.
        assertFalse(((CheckBox) row(screen.get(), 0).findViewById(R.id.list_item_checkbox)).isChecked());
        assertTrue(((CheckBox) row(screen.get(), 4).findViewById(R.id.list_item_checkbox)).isChecked());
        assertTrue(list.getAdapter().isEnabled(0));
        // Rows 1 to 4 are disabled and greyed; row 4 uses its checkbox title view instead of
        // title_text.
        for (int i = 1; i <= 4; i++) {
            assertFalse(list.getAdapter().isEnabled(i));
            assertEquals(app.getColor(R.color.disabled_text),
                    ((TextView) row(screen.get(), i).findViewById(i == 4 ? R.id.list_item_title : R.id.title_text))
                            .getCurrentTextColor());
        }

        // On/off opens the channel's system page rather than toggling.
        shadowOf(list).performItemClick(0);
        // Clicking row 0 starts the system page for this channel's settings, carrying the channel
        // id.
        Intent page = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals(CHANNEL, page.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The up button leads to Options; off is stored with no alarm and no toast.
        leave(screen, true);
        // A settings row is stored with an id even when off, and vibration 1 comes from the
        // channel. No toast or alarm follows.
        TrainingRecord stored = RecordDatabase.getInstance().getAlarmSettings(app);
        assertNotNull(stored.getId());
        assertEquals(0, (int) stored.getTurnOn());
        assertEquals(1, (int) stored.getVibrate());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
