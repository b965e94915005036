package com.seltavio.pushups;

import android.content.Context;

import com.seltavio.pushups.fitness.FitnessManager;
import com.seltavio.pushups.util.PreferenceStore;

import java.util.Calendar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a new application, but the app's singletons keep the last one's preferences and
 * database in static fields: they are cleared before every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void clearSingletons() {
        RecordDatabase.getInstance().close();
        ReflectionHelpers.setStaticField(RecordDatabase.class, "helper", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        FitnessManager.reset();
    }

    /** Stores a workout of num push-ups on the given date. */
    static void insert(Context ctx, int year, int month, int day, int num, WorkoutType type) {
        WorkoutRecord record = new WorkoutRecord();
        record.setYear(year);
        record.setMonth(month);
        record.setDay(day);
        record.setNum(num);
        record.setType(type);
        RecordDatabase.getInstance().insertRecord(ctx, record);
    }

    /** The time hour:minute, days after today. */
    static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
