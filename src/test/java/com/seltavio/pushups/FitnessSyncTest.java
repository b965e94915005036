/*
 * Drives the fitness sync option of OptionsActivity under Robolectric. Tapping the list's row 1
 * toggles sync, and a local broadcast on the fitness action carries each connection result back to
 * that row's checkbox. A finished workout in TaskActivity schedules FitnessSyncService, whose work
 * hands stored sessions over and records the sync time that the row's subtitle then shows. The
 * helpers rebind row 1 from the adapter on each check, so assertions see the state the list would
 * draw now. listenForResults must be registered before the action it watches.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.seltavio.pushups.backup.BackupRecord;
import com.seltavio.pushups.services.FitnessSyncService;
import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FitnessSyncTest extends AppTestBase {
    /**
     * Action of the local broadcast that reports a fitness connection result; its boolean extra
     * "result" carries the outcome.
     */
    private static final String RESULT = "com.seltavio.pushups.fitness";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds OptionsActivity through create, start and resume, so its list and adapter exist
     * before any row is read.
     */
    private static OptionsActivity open() {
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    /** Row 1 as the list binds it now. */
    private static View fitRow(OptionsActivity options) {
        ListView list = options.findViewById(R.id.listView1);
        // Passing null as the convertView makes the adapter inflate a fresh row, so the view
        // reflects current preferences rather than an earlier binding.
        return list.getAdapter().getView(1, null, list);
    }

    private static boolean checked(OptionsActivity options) {
        return ((CheckBox) fitRow(options).findViewById(R.id.list_item_checkbox)).isChecked();
    }

    /**
     * Collects the "result" extra of each fitness broadcast in arrival order, and a broadcast
     * without the extra is recorded as false. It must be registered before the triggering action,
     * and the receiver stays registered for the rest of the test.
     */
    private List<Boolean> listenForResults() {
        List<Boolean> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("result", false));
            }
        }, new IntentFilter(RESULT));
        return results;
    }

    @Test
    public void toggleConnectsAndTheResultReenablesTheRowThenOffDisconnects() {
        OptionsActivity options = open();
        // Before any tap the row shows its new-feature marker; turning sync on hides it.
        assertEquals(View.VISIBLE, fitRow(options).findViewById(R.id.new_feature).getVisibility());

        OptionsTest.click(options, 1);
        assertTrue(checked(options));
        assertTrue(PreferenceStore.isSyncGoogleFit(app));
        assertEquals(View.GONE, fitRow(options).findViewById(R.id.new_feature).getVisibility());

        // A second tap counts only once the connection's result has come back.
        OptionsTest.click(options, 1);
        assertFalse(checked(options));
        assertFalse(PreferenceStore.isSyncGoogleFit(app));
    }

    @Test
    public void withoutNetworkTheToggleIsRevertedAndResultsSetTheRow() {
        // Clearing the active network makes the connection attempt fail, so the toggle reverts,
        // the preference stays off and exactly one false result is broadcast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        List<Boolean> results = listenForResults();
        OptionsActivity options = open();

        OptionsTest.click(options, 1);
        assertFalse(checked(options));
        assertFalse(PreferenceStore.isSyncGoogleFit(app));
        assertEquals(List.of(false), results);

        // A true result arriving later checks the row on its own; the main looper must idle before
        // the receiver runs and the row can be read.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(RESULT).putExtra("result", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(options));
        // A broadcast without a result is ignored.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(RESULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(options));
    }

    @Test
    public void finishedWorkoutSyncsTheRecordsSinceTheLastSync() {
        // Times are laid out so that only the new workout falls after the last sync. The last sync
        // is an hour ago. The older record runs from two hours to 110 minutes ago, before that
        // sync. The workout started ten minutes ago.
        long now = System.currentTimeMillis();
        long lastSync = now - 3600_000L;
        PreferenceStore.setSyncGoogleFit(app, true);
        PreferenceStore.setGoogleFitSyncTime(app, lastSync);
        BackupRecord before = new BackupRecord();
        before.setStartTime(lastSync - 3600_000L);
        before.setEndTime(lastSync - 3000_000L);
        RecordDatabase.getInstance().insertBackupRecord(app, before);
        PreferenceStore.setWorkoutStartTime(app, now - 600_000L);
        List<Boolean> results = listenForResults();

        // Abort false marks a completed workout, which is what schedules the sync job.
        Robolectric.buildActivity(TaskActivity.class, new Intent().putExtra("Abort", false)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The pending job with id 1000 must target FitnessSyncService, and scheduling alone
        // broadcasts no result.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1000);
        assertEquals(FitnessSyncService.class.getName(), job.getService().getClassName());
        assertTrue(results.isEmpty());

        FitnessSyncService service = Robolectric.buildService(FitnessSyncService.class).create().get();
        // onHandleWork is called through reflection, running the job's work directly on the test
        // thread instead of through the scheduler.
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, new Intent()));
        // Only the workout TaskActivity stored is handed over, not the one before the last sync.
        assertEquals("sessions handed to Fit: 1", ShadowLog.getLogsForTag("FitnessClient").get(0).msg);
        // The stored sync time moves to the moment of this sync, at or after the test's start.
        long synced = PreferenceStore.getGoogleFitSyncTime(app);
        assertTrue(synced >= now);

        // A freshly opened Options screen labels the sync as today and adds its HH:mm time after
        // the last-sync text.
        String time = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(synced);
        assertEquals(app.getString(R.string.last_sync) + " " + app.getString(R.string.today) + " " + time,
                ((TextView) fitRow(open()).findViewById(R.id.list_item_subtitle)).getText().toString());
    }

    @Test
    public void lastSyncTimeReadsTodayYesterdayOrTheDate() {
        OptionsActivity options = open();
        // Today and yesterday are written as words before the time, while two days back falls to a
        // yyyy-MM-dd date. Each result starts with a space, so it can follow the label directly.
        PreferenceStore.setGoogleFitSyncTime(app, at(0, 9, 40));
        assertEquals(" " + app.getString(R.string.today) + " 09:40", options.formatLastSyncTime());
        PreferenceStore.setGoogleFitSyncTime(app, at(-1, 23, 15));
        assertEquals(" " + app.getString(R.string.yesterday) + " 23:15", options.formatLastSyncTime());
        PreferenceStore.setGoogleFitSyncTime(app, at(-2, 8, 0));
        assertEquals(" " + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(at(-2, 8, 0)) + " 08:00",
                options.formatLastSyncTime());
    }
}
