/*
 * Robolectric tests of the reminder path. They cover the alarm settings row's defaults and round
 * trip in RecordDatabase, and how AlarmScheduler.setAlarm picks a trigger time and interval and
 * mirrors it as job 1001. They also check what a delivered alarm posts, the snooze that rides on a
 * second PendingIntent, and the boot receiver and job service that set the reminder again.
 * ShadowAlarmManager only records alarms, so each test fires one by handing its intent to the
 * receiver through deliver.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltavio.pushups.alarm.AlarmScheduler;
import com.seltavio.pushups.jobs.AlarmJobService;
import com.seltavio.pushups.util.NotificationChannelHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

public class AlarmTest extends AppTestBase {
    /**
     * Milliseconds in a day, so a repeating alarm's interval can be checked as days times DAY.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The shadow keeps the alarms that were set, so the tests read their trigger times, intervals
     * and PendingIntents without waiting for them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Stores the reminder on, at hour:minute every `days` days, silent. */
    private TrainingRecord saveOn(int hour, int minute, int days) {
        TrainingRecord settings = new TrainingRecord();
        settings.setTurnOn(1);
        settings.setHours(hour);
        settings.setMinutes(minute);
        settings.setDays(days);
        // An empty path passes setAlarm's check, while "#" stands for no ringtone chosen and makes
        // setAlarm refuse, as setAlarmOnceRepeatingAndOff shows.
        settings.setRingtonePath("");
        settings.setVibrate(1);
        // The first save gives the object its id, so saving the same object again updates that
        // row, as alarmSettingsRoundTrip checks.
        RecordDatabase.getInstance().saveAlarmSettings(app, settings);
        return settings;
    }

    /** Hands a broadcast PendingIntent's intent to the receiver it names, as the system would. */
    private void deliver(PendingIntent operation) throws Exception {
        // The saved intent is the one the PendingIntent wraps; its component names the receiver
        // class.
        Intent intent = shadowOf(operation).getSavedIntent();
        // A fresh receiver for each delivery, built through its public no-argument constructor, as
        // the system would do.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
    }

    /**
     * Alarms are told apart by request code: 0 for the regular reminder and 1 for the snooze.
     * Returns null when no alarm has that code.
     */
    private ScheduledAlarm alarmWithRequestCode(int code) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == code) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void alarmSettingsRoundTrip() {
        RecordDatabase db = RecordDatabase.getInstance();
        // Before anything is saved, the settings come back as a default record: no id, off, hours
        // NONE and ringtone "#".
        TrainingRecord empty = db.getAlarmSettings(app);
        assertNull(empty.getId());
        assertEquals(0, (int) empty.getTurnOn());
        assertEquals(TrainingRecord.NONE, empty.getHours());
        assertEquals("#", empty.getRingtonePath());

        TrainingRecord saved = saveOn(7, 45, 3);
        // Saving fills in the id, and the later read must return that same id rather than a new
        // row.
        assertNotNull(saved.getId());
        saved.setTurnOn(0);
        saved.setRingtonePath("content://ring");
        db.saveAlarmSettings(app, saved);
        TrainingRecord read = db.getAlarmSettings(app);
        assertEquals(saved.getId(), read.getId());
        // One assertion over all the read fields, in order: turnOn 0, 7:45, vibrate 1, every 3
        // days, and the new ringtone path.
        assertEquals(Arrays.asList(0, 7, 45, 1, 3, "content://ring"), Arrays.asList(read.getTurnOn(),
                read.getHours(), read.getMinutes(), read.getVibrate(), read.getDays(), read.getRingtonePath()));
    }

    @Test
    public void setAlarmOnceRepeatingAndOff() {
        AlarmScheduler scheduler = AlarmScheduler.getInstance();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);

        // 0 days, a time already past today: one exact alarm tomorrow, mirrored by job 1001.
        TrainingRecord settings = saveOn(0, 0, 0);
        // true means an alarm was set; the two refusing cases at the end return false.
        assertTrue(scheduler.setAlarm(app));
        ScheduledAlarm once = alarms.peekNextScheduledAlarm();
        assertEquals(at(1, 0, 0), once.getTriggerAtMs());
        assertEquals(0, once.getIntervalMs());
        // The alarm must be allowed to fire while the device idles.
        assertTrue(once.isAllowWhileIdle());
        JobInfo job = jobs.getPendingJob(1001);
        assertEquals(AlarmJobService.class.getName(), job.getService().getClassName());
        // The job carries the alarm's trigger time in its extras under "alarmTime", so both fire
        // for the same moment.
        assertEquals(once.getTriggerAtMs(), job.getExtras().getLong("alarmTime"));

        // Every 30 days: the same time of day one interval on, repeating; it replaces the old one.
        settings.setDays(30);
        RecordDatabase.getInstance().saveAlarmSettings(app, settings);
        assertTrue(scheduler.setAlarm(app));
        // One alarm left means the new setting replaced the old alarm instead of adding a second
        // one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm repeating = alarms.peekNextScheduledAlarm();
        assertEquals(at(30, 0, 0), repeating.getTriggerAtMs());
        // 30 days gives an interval of 30 * DAY, so the alarm repeats rather than firing once.
        assertEquals(30 * DAY, repeating.getIntervalMs());

        // A time still ahead today is taken today.
        settings.setHours(23);
        settings.setMinutes(59);
        RecordDatabase.getInstance().saveAlarmSettings(app, settings);
        assertTrue(scheduler.setAlarm(app));
        long today = at(0, 23, 59);
        // If the test runs after 23:59, today's time has passed and the expected trigger moves one
        // interval on, to day 30 at 23:59.
        assertEquals(today < System.currentTimeMillis() ? at(30, 23, 59) : today,
                alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // No ringtone chosen ("#"): nothing changes; reminders off: the alarm is cancelled.
        settings.setRingtonePath("#");
        RecordDatabase.getInstance().saveAlarmSettings(app, settings);
        assertFalse(scheduler.setAlarm(app));
        // The alarm from the previous step is still the only one there, so a refusal leaves it
        // untouched.
        assertEquals(1, alarms.getScheduledAlarms().size());
        settings.setRingtonePath("");
        settings.setTurnOn(0);
        RecordDatabase.getInstance().saveAlarmSettings(app, settings);
        assertFalse(scheduler.setAlarm(app));
        // Turning reminders off clears every scheduled alarm, not only the next one.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsNotificationWithGoAndSnooze() throws Exception {
        saveOn(0, 0, 1);
        AlarmScheduler.getInstance().setAlarm(app);
        // The same PendingIntent is delivered twice below: first without a channel, then with one.
        PendingIntent operation = alarms.peekNextScheduledAlarm().operation;

        // Without the channel no notification is shown, but the alarm is set again.
        deliver(operation);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Only once this channel exists does the next delivery post a notification.
        NotificationChannelHelper.getInstance().createChannel(app, "Push-ups", "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
        deliver(operation);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is one entry of the message array; the test doesn't fix which one.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.notificaiton_msg))
                .contains(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertEquals(2, n.actions.length);
        assertEquals(app.getString(R.string.go), n.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.snooze), n.actions[1].title.toString());
        // Delivering the alarm also set the regular alarm again, for the next day at 0:00.
        assertEquals(at(1, 0, 0), alarmWithRequestCode(0).getTriggerAtMs());

        // Snooze: the notification goes, and comes back ten minutes later; the regular alarm stays.
        long before = System.currentTimeMillis();
        // Fires the snooze action's PendingIntent, which reaches SnoozeReceiver.
        deliver(n.actions[1].actionIntent);
        assertNull(shadowOf(nm).getNotification(0));
        ScheduledAlarm snooze = alarmWithRequestCode(1);
        assertTrue(snooze.getTriggerAtMs() >= before + 10 * 60 * 1000);
        // The receiver reads the clock between before and now, so its trigger lies between the two
        // plus ten minutes.
        assertTrue(snooze.getTriggerAtMs() <= System.currentTimeMillis() + 10 * 60 * 1000);
        assertEquals(at(1, 0, 0), alarmWithRequestCode(0).getTriggerAtMs());
        // When the snooze alarm fires, AlarmReceiver posts the reminder again; the regular alarm
        // at code 0 is still set.
        deliver(snooze.operation);
        assertNotNull(shadowOf(nm).getNotification(0));
        assertNotNull(alarmWithRequestCode(0));
    }

    @Test
    public void jobAndBootRunTheReminder() throws Exception {
        saveOn(0, 0, 1);
        NotificationChannelHelper.getInstance().createChannel(app, "Push-ups", "com.seltavio.pushups.CHANNEL_ID_PUSHUP");

        // A boot sets the alarm again.
        assertNull(alarms.peekNextScheduledAlarm());
        new systemBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(at(1, 0, 0), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Job 1001, the alarm's mirror, shows the reminder as the alarm does.
        assertFalse(Robolectric.buildService(AlarmJobService.class).create().get().onStartJob(null));
        assertNotNull(shadowOf(nm).getNotification(0));
    }
}
