/*
 * On any broadcast it receives, it passes the context to the shared AlarmScheduler instance to
 * reset the alarm.
 */
package com.seltavio.pushups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltavio.pushups.alarm.AlarmScheduler;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler.getInstance().resetAlarm(context);
    }

}
