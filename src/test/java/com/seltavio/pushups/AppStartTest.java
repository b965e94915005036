/*
 * Robolectric tests of how the app starts and fails. The launcher activity is expected to hand off
 * to MainActivity with the ShouldBackupRestore flag and then finish, and a restart extra is
 * expected only to initialise the context holder. The crash handler should be installed once, log
 * each crash and pass it on. The database check has three outcomes, and a fatal result shows a
 * restore prompt that must survive pause and resume. A layout that fails to inflate puts a screen
 * into fallback mode behind an error dialog. clearSingletons from AppTestBase runs before each
 * test and is called again mid-test so the next check opens the database file afresh.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.TextView;

import com.seltavio.common.AppContextHolder;
import com.seltavio.pushups.util.NotificationChannelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherOpensMainScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Finds the launcher activity from the manifest instead of naming it; get(0) takes the
        // first match and throws if the manifest declares none.
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        // asSubclass fails fast if the resolved class is not an Activity, and the launch intent is
        // made explicit so the activity receives the real MAIN/LAUNCHER intent.
        Activity first = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class),
                launch.setClassName(app, launcher)).setup().get();

        // getNextStartedActivity removes the started intent from the shadow's queue, so this is
        // the launcher's hand-off.
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ShouldBackupRestore", false));
        assertTrue(first.isFinishing());
        // Builds MainActivity from the exact intent the launcher sent, so the extras reach it as
        // in a real start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.main_training),
                ((Button) main.findViewById(R.id.main_btn_training)).getText().toString());
        // With a healthy database no dialog, and so no restore prompt, is expected on a normal
        // start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void restartExtraOnlyInitialisesAndFinishes() {
        // Clearing the context first makes the assertion below prove that the restart path set it.
        AppContextHolder.getInstance().setContext(null);
        Activity launcher = Robolectric.buildActivity(AdMobActivity.class,
                new Intent().putExtra("restart", true)).setup().get();

        // With the restart extra the activity only finishes: nothing is started after it.
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertSame(RuntimeEnvironment.getApplication(), AppContextHolder.getInstance().getContext());
    }

    @Test
    public void crashHandlerIsInstalledOnceRecordsTheCrashAndHandsItOn() {
        // The default handler is process-wide, so the previous one is saved and restored in
        // finally to keep other tests unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        try {
            // A recording handler that stays beneath CrashHandler, so the test can see what
            // CrashHandler passes on.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            PushUpsApplication app = (PushUpsApplication) RuntimeEnvironment.getApplication();
            app.onCreate();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof CrashHandler);
            // A second onCreate and an activity start must not wrap the handler again; otherwise
            // one crash would be recorded and passed on more than once.
            app.onCreate();
            Robolectric.buildActivity(AdMobActivity.class).setup();
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

            RuntimeException crash = new RuntimeException("boom");
            // Calling the handler directly keeps the crash synchronous on the test thread instead
            // of killing a real thread.
            installed.uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
            // The crash is expected to be logged under the ErrorLogger tag with the throwable
            // attached.
            assertSame(crash, ShadowLog.getLogsForTag("ErrorLogger").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void checkDatabaseTellsItsThreeOutcomesAndFatalOffersTheRestoreOverPauseAndResume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RecordDatabase database = RecordDatabase.getInstance();
        assertEquals(RecordDatabase.DbStatus.NORMAL, database.checkDatabase(app));

        // A file from a newer app version can't be downgraded: recoverable.
        database.close();
        File file = app.getDatabasePath("PushUps_Mos.db");
        // Raises the file's stored schema version so the helper's next open would need a
        // downgrade.
        SQLiteDatabase newer = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        newer.setVersion(3);
        newer.close();
        // Drops the cached helper so checkDatabase opens the changed file rather than reusing the
        // open connection.
        clearSingletons();
        assertEquals(RecordDatabase.DbStatus.RECOVERABLE, database.checkDatabase(app));

        // A file that can't be opened at all: fatal.
        assertTrue(file.delete() && file.mkdir());
        clearSingletons();
        assertEquals(RecordDatabase.DbStatus.FATAL_ERROR, database.checkDatabase(app));

        clearSingletons();
        // A fatal database together with ShouldBackupRestore true is the case that shows the
        // restore prompt.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ShouldBackupRestore", true)).setup();
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.restore_prompt), shadowOf(restore).getMessage().toString());
        // The prompt is hidden on pause and shown again on resume, so it stays visible whenever
        // the screen is.
        main.pause();
        assertFalse(restore.isShowing());
        main.resume();
        assertTrue(restore.isShowing());
    }

    @Test
    public void layoutThatFailsToInflateShowsTheErrorDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resource id 0 cannot be inflated, so MainActivity's setContentView takes its failure
        // path.
        main.setContentView(0);

        assertTrue(main.fallbackMode);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.error_message), shadowOf(error).getMessage().toString());

        // Screens whose own layout fails stop at the error dialog, also with the reminder channel.
        NotificationChannelHelper.getInstance().createChannel(main, "Push-ups", "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
        assertTrue(Robolectric.buildActivity(FailingChart.class).setup().get().fallbackMode);
        assertTrue(Robolectric.buildActivity(FailingReminder.class).setup().get().fallbackMode);
    }

    /**
     * Public and static so Robolectric can create the activity; passing 0 makes the screen's own
     * layout fail inside its onCreate.
     */
    public static class FailingChart extends ChartActivity {
        @Override
        public void setContentView(int layoutResID) {
            super.setContentView(0);
        }
    }

    public static class FailingReminder extends ReminderSettingsActivity {
        @Override
        public void setContentView(int layoutResID) {
            super.setContentView(0);
        }
    }
}
