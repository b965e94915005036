/*
 * Schedules the workout reminder alarm and shows its notification, using the alarm settings record
 * from RecordDatabase. setAlarm builds a broadcast PendingIntent for AlarmReceiver and cancels any
 * earlier alarm with it. It then registers either a one-shot exact alarm (days 0) or a repeating
 * alarm, and on Lollipop and later it also replaces JobScheduler job 1001 with one timed to the
 * same moment. resetAlarm shows the notification and then calls setAlarm again so the next
 * reminder is queued. The notification uses id 0, the same id cancelNotification removes.
 */
package com.seltavio.pushups.alarm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;

import com.seltavio.pushups.AlarmReceiver;
import com.seltavio.pushups.MainActivity;
import com.seltavio.pushups.R;
import com.seltavio.pushups.RecordDatabase;
import com.seltavio.pushups.SnoozeReceiver;
import com.seltavio.pushups.TrainingRecord;
import com.seltavio.pushups.jobs.AlarmJobService;
import com.seltavio.pushups.util.NotificationChannelHelper;

import java.util.Calendar;
import java.util.Random;

public class AlarmScheduler {
    private AlarmScheduler() {
    }

    /**
     * The single instance is created by SingletonHolder's class initialisation on the first call,
     * which the JVM performs once even under concurrent calls.
     */
    public static AlarmScheduler getInstance() {
        return SingletonHolder.instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(Context context, long alarmTime) {
        // The fixed job id 1001 lets cancelJob remove this job, and scheduling again under the
        // same id replaces the pending job rather than adding a second one.
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1001,
                new ComponentName(context, AlarmJobService.class));
        // Both bounds are delays from now, not clock times: an alarm 60000 ms ahead gives a
        // minimum latency of 60000 ms and a deadline of 90000 ms, a 30-second window.
        long windowStart = alarmTime - System.currentTimeMillis();
        long windowEnd = windowStart + 30000;
        jobInfoBuilder.setMinimumLatency(windowStart);
        jobInfoBuilder.setOverrideDeadline(windowEnd);
        // A persisted job is kept across a device reboot.
        jobInfoBuilder.setPersisted(true);

        PersistableBundle bundle = new PersistableBundle();
        // The target time travels as the "alarmTime" extra, so the job service can read which
        // alarm it stands for.
        bundle.putLong("alarmTime", alarmTime);
        jobInfoBuilder.setExtras(bundle);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Any exception from schedule is swallowed, so setAlarm still returns true and the
        // AlarmManager alarm registered before this call stays in place.
        try {
            jobScheduler.schedule(jobInfoBuilder.build());
        } catch (Exception e) {
            // scheduling failures are ignored
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void cancelJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels by the same id 1001 that scheduleJob uses.
        jobScheduler.cancel(1001);
    }

    /**
     * No stored settings, or turnOn 0, means reminders are off: nothing is shown and nothing
     * is rescheduled.
     */
    public void resetAlarm(Context context) {
        TrainingRecord tr = RecordDatabase.getInstance().getAlarmSettings(context);
        if (tr == null) {
            return;
        }

        if (tr.getTurnOn() == 0) {
            return;
        }

        // show notification
        showNotification(context);
        // reschedule the alarm
        setAlarm(context);
    }

    /**
     * Id 0 matches the notify call in showNotification, so this removes the reminder notification.
     */
    public void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    /**
     * Returns true only when an alarm was set. A null or "#" ringtone path returns before the
     * cancel below, so any earlier alarm stays. turnOn 0 returns after the cancel, which turns the
     * alarm off.
     */
    public boolean setAlarm(Context context) {
        try {
            TrainingRecord tr = RecordDatabase.getInstance().getAlarmSettings(context);
            if (tr == null) {
                return false;
            }
            if (tr.getRingtonePath() == null || "#".equals(tr.getRingtonePath())) {
                return false;
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setPackage(context.getPackageName());
            // The explicit AlarmReceiver intent with request code 0 and FLAG_UPDATE_CURRENT
            // resolves to the same PendingIntent on every call, which is why cancel(sender) below
            // removes an alarm set by an earlier call.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // reset alarm
            alarmManager.cancel(sender);
            if (tr.getTurnOn() == 0) {
                return false;
            }

            // alarmTime starts as today at the stored hour and minute with seconds and
            // milliseconds zeroed. With settings 07:15 and now 18:30, it is 07:15 today, already
            // in the past.
            Calendar now = Calendar.getInstance();
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.set(Calendar.HOUR_OF_DAY, tr.getHours());
            alarmTime.set(Calendar.MINUTE, tr.getMinutes());
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.set(Calendar.MILLISECOND, 0);

            // 0 days sets a one-shot alarm for the next occurrence of that time.
            if (tr.getDays() == 0) {
                // start at next day
                if (alarmTime.getTimeInMillis() < now.getTimeInMillis()) {
                    // In the 18:30 example the alarm moves to 07:15 tomorrow. A time equal to now
                    // is not strictly less, so it stays today.
                    alarmTime.add(Calendar.DAY_OF_MONTH, 1);
                }
                long time = alarmTime.getTimeInMillis();
                // setExactAndAllowWhileIdle can fire during Doze from Android M onward. Below M,
                // plain set is used, which the system may deliver inexactly from KitKat onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cancelJob(context);
                    // The job is a second route to the same moment; the existing job is cancelled
                    // first so only one is pending.
                    scheduleJob(context, time);
                }
            } else {
                // Step is the repeat period in days, converted to ms: 1 day is 86400000 and 7 days
                // is 604800000 (in long, as 25 days and more overflow an int).
                long intervalMillis = AlarmManager.INTERVAL_DAY * tr.getDays();

                // start after one interval
                if (alarmTime.getTimeInMillis() < now.getTimeInMillis()) {
                    // A past start moves forward by the full period. With days 3, settings 07:15
                    // and now 18:30, the first alarm is 07:15 three days later. A time still ahead
                    // today fires today.
                    alarmTime.add(Calendar.DAY_OF_MONTH, tr.getDays());
                }
                long time = alarmTime.getTimeInMillis();
                // From KitKat onward, setRepeating alarms are inexact, so the system may shift
                // deliveries.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, intervalMillis, sender);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cancelJob(context);
                    scheduleJob(context, time);
                }
            }
            // Reached only after an alarm was registered on either path.
            return true;
        } catch (Exception e) {
            // Any exception from the database or the system services is printed, and the method
            // falls through to return false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * NewApi is suppressed because the NotificationChannel lookup below runs only when isSupported
     * reports Android O or later.
     */
    @SuppressLint("NewApi")
    private void showNotification(Context context) {
        if (NotificationChannelHelper.getInstance().isSupported()) {
            NotificationChannel notificationChannel = NotificationChannelHelper.getInstance().getChannel(context, "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
            // On Android O and later nothing is shown until a channel with this id exists.
            if (notificationChannel == null) {
                // If the channel does not exist, don't show notification
                return;
            }
        }
        TrainingRecord record = RecordDatabase.getInstance()
                .getAlarmSettings(context);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
        int icon = R.drawable.icon_workoutnow;
        builder.setSmallIcon(icon);
        String msgs[] = context.getResources().getStringArray(R.array.notificaiton_msg);
        int len = msgs.length;
        // Picks a message index from 0 to len - 1 at random, so each reminder may show a different
        // text.
        int result = new Random().nextInt(len);
        CharSequence tickerText = context.getText(R.string.page02alarm);
        long when = System.currentTimeMillis();
        builder.setTicker(tickerText);
        CharSequence contentTitle = context.getText(R.string.app_name);
        builder.setWhen(when);
        builder.setContentTitle(contentTitle);
        builder.setContentText(msgs[result]);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // The same contentIntent opens MainActivity both on a tap on the notification and through
        // the "go" action below.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        Intent snooze = new Intent("com.seltavio.pushups.snooze");
        snooze.setPackage(context.getPackageName());
        snooze.setClass(context, SnoozeReceiver.class);

        // This PendingIntent is distinct from the alarm's, despite the same request code 0,
        // because its action and target class differ.
        PendingIntent snoozeAction = PendingIntent.getBroadcast(context, 0,
                snooze, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.icon_workoutnow, context.getString(R.string.go),
                contentIntent);
        builder.addAction(R.drawable.icon_later, context.getString(R.string.snooze),
                snoozeAction);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setShowWhen(true);

        // The ringtone path is parsed as a sound URI. "#" and "" leave the sound unset.
        if (!"#".equals(record.getRingtonePath()) && !"".equals(record.getRingtonePath())) {
            // On Android O and later the channel's own sound and vibration settings apply, and
            // these builder values are ignored.
            builder.setSound(Uri.parse(record.getRingtonePath()));
        }

        if (record.getVibrate() == 1) {
            // The pattern alternates off and on: wait 500 ms, vibrate 300 ms, wait 500 ms, vibrate
            // 300 ms.
            long[] vibe = new long[]{500, 300, 500, 300};
            builder.setVibrate(vibe);
        }
        // Posting under id 0 replaces any reminder still showing rather than stacking a second
        // one.
        notificationManager.notify(0, builder.build());
    }


    private static final class SingletonHolder {
        private static final AlarmScheduler instance = new AlarmScheduler();
    }
}
