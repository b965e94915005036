package com.seltavio.pushups.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.seltavio.pushups.alarm.AlarmScheduler;

/**
 * Job 1001, the mirror of the reminder alarm: it shows the reminder and sets the next one, as
 * AlarmReceiver does.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AlarmJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        AlarmScheduler.getInstance().resetAlarm(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
