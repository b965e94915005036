/*
 * Re-arms the reminder alarm through the shared AlarmScheduler on every broadcast this receiver
 * gets, without checking the intent's action.
 */
package com.seltavio.pushups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltavio.pushups.alarm.AlarmScheduler;

public class systemBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmScheduler alarmScheduler = AlarmScheduler.getInstance();
		alarmScheduler.setAlarm(context);
	}

}
