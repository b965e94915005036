package com.seltavio.pushups;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltavio.pushups.alarm.AlarmScheduler;

/**
 * The reminder's snooze action: takes the notification away and brings it back after ten minutes,
 * through an alarm of its own so the regular one stays set.
 */
public class SnoozeReceiver extends BroadcastReceiver {
    private static final long SNOOZE_MILLIS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler.getInstance().cancelNotification(context);
        Intent alarm = new Intent(context, AlarmReceiver.class);
        alarm.setPackage(context.getPackageName());
        // Request code 1 keeps this PendingIntent apart from the regular alarm's, which uses 0.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SNOOZE_MILLIS, sender);
    }
}
