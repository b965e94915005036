/*
 * Robolectric tests that drive OptionsActivity's list by position and the dialogs and
 * BackupManager work behind it. Row 4 backs up, row 5 restores and row 6 asks to clear the data.
 * The helpers work on whatever dialog is on top: row taps a list item, click presses a view in the
 * latest dialog and then drains the main looper so posted work runs, and toast reads the latest
 * toast. The tests cover a local zip on external storage, the path without Dropbox, the Dropbox
 * link and failure paths, and PermissionHelper's handling of grant results.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.seltavio.dropbox.DropboxPrefs;
import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Options' backup (row 4) and restore (row 5) rows, through their dialogs and BackupManager. */
public class BackupRestoreTest extends AppTestBase {
    /**
     * Both storage permissions are requested together, so each grant-result array below has one
     * entry per permission in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a fresh OptionsActivity each time; the Dropbox test uses a second build to check what
     * the screen does at startup.
     */
    private OptionsActivity options() {
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    private static void row(OptionsActivity options, int position) {
        // performItemClick goes through the list's item-click listener just as a tap would.
        shadowOf((ListView) options.findViewById(R.id.listView1)).performItemClick(position);
    }

    /** Clicks a view of the dialog on top (android.R.id.button1: its positive button). */
    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Idling the main looper runs work posted by the click, such as the backup or restore and
        // their toasts, before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void localBackupThenClearDataThenLocalRestoreBringsRecordAndSettingBack() {
        // With the permissions already granted, the rows open their dialogs directly instead of
        // requesting permission.
        shadowOf(app).grantPermissions(STORAGE);
        // One record of 17 push-ups, so the total after restore should be 17 again.
        insert(app, 2024, 5, 3, 17, WorkoutType.PRACTICE);
        PreferenceStore.setLevel(app, 4);
        OptionsActivity options = options();

        row(options, 4);
        assertEquals(app.getString(R.string.backup_to),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.backup_restore_title)).getText().toString());
        // local_layout is the dialog's option for this device, which writes the zip checked below.
        click(R.id.local_layout);
        assertEquals(app.getString(R.string.backup_done), toast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PushUps/pushups_backup.zip").isFile());

        // Row 6 opens a confirmation; its positive button clears both the records and the level,
        // which shows that the restore really brings them back.
        row(options, 6);
        click(android.R.id.button1);
        assertEquals(0, RecordDatabase.getInstance().getTotalCount(app));
        assertEquals(0, PreferenceStore.getLevel(app, 0));

        row(options, 5);
        assertEquals(app.getString(R.string.restore_from),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.backup_restore_title)).getText().toString());
        click(R.id.local_layout);
        assertEquals(app.getString(R.string.restore_done), toast());
        // Both the database record and the level preference are expected to come back from the
        // same zip.
        assertEquals(17, RecordDatabase.getInstance().getTotalCount(app));
        assertEquals(4, PreferenceStore.getLevel(app, 0));
    }

    @Test
    public void withoutDropboxTheRowsGoStraightToThisDevice() {
        shadowOf(app).grantPermissions(STORAGE);
        // have_dropbox false makes the rows skip the choice dialog and act on this device at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("have_dropbox", false).commit();
        RecordDatabase.getInstance().getTotalCount(app); // the app has opened its database by now
        OptionsActivity options = options();

        // Restoring before any backup exists reports no_backup instead of failing.
        row(options, 5);
        assertEquals(app.getString(R.string.no_backup), toast());
        row(options, 4);
        assertEquals(app.getString(R.string.backup_done), toast());
        row(options, 5);
        assertEquals(app.getString(R.string.restore_done), toast());
    }

    @Test
    public void dropboxWithoutAccountStartsTheLinkAndKeepsItsPurpose() {
        shadowOf(app).grantPermissions(STORAGE);
        OptionsActivity options = options();

        row(options, 4);
        click(R.id.dropbox_layout);
        Intent auth = shadowOf(options).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // Link type 1 records that the link was started for a backup and type 2 for a restore, so
        // the pending action is known after linking.
        assertEquals(1, DropboxPrefs.getInstance().getLinkType(app));

        row(options, 5);
        click(R.id.dropbox_layout);
        assertEquals(AuthActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, DropboxPrefs.getInstance().getLinkType(app));
    }

    @Test
    public void dropboxFailuresReportThroughTheCallbackAndLogoutUnlinks() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // A stored token and user make the dialog treat the account as linked and show the name;
        // the test then expects the calls with this token to end in failure toasts.
        DropboxPrefs.getInstance().setAccessToken(app, "token");
        DropboxPrefs.getInstance().setCurrentUser(app, "Ann");
        OptionsActivity options = options();

        row(options, 4);
        assertEquals("Ann", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dropbox_account_name)).getText().toString());
        click(R.id.dropbox_layout);
        assertEquals(app.getString(R.string.backup_failed), awaitToast(0));
        // A failed upload leaves the Dropbox backup time at 0, and a failed download leaves the
        // restore time at 0.
        assertEquals(0, PreferenceStore.getDropboxBackupTime(app));

        row(options, 5);
        click(R.id.dropbox_layout);
        assertEquals(app.getString(R.string.restore_failed), awaitToast(1));
        assertEquals(0, PreferenceStore.getDropboxRestoreTime(app));
        // The failed download keeps the backup that was written for the upload.
        assertTrue(new File(app.getCacheDir(), "pushups_backup.zip").length() > 0);

        // The SDK still holds the result of the link that gave the token.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "token").putExtra("UID", "1");
        row(options, 5);
        // dropbox_auth_status opens the logout confirmation, and its positive button clears the
        // token to an empty string.
        click(R.id.dropbox_auth_status);
        click(android.R.id.button1);
        assertEquals("", DropboxPrefs.getInstance().getAccessToken(app));
        // A fresh OptionsActivity must not take the token back from AuthActivity.result at
        // startup, so it stays empty.
        options();
        assertEquals("", DropboxPrefs.getInstance().getAccessToken(app));
    }

    /** The Dropbox calls fail on their own threads; their results come back through the looper. */
    private String awaitToast(int shownBefore) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the looper each time, until the
        // toast count passes shownBefore.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == shownBefore; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout it returns the older latest toast, so the caller's assertion fails instead of
        // hanging.
        return toast();
    }

    @Test
    public void permissionResultsTakeTheirBranches() {
        // No permissions are granted here, so row 4 requests them.
        OptionsActivity options = options();
        ShadowActivity shadow = shadowOf(options);

        row(options, 4);
        // Request code 0 stands for backup and 1 for restore; a granted result opens the matching
        // dialog.
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);
        // Each entry is 0, PackageManager.PERMISSION_GRANTED, so the pending dialog opens.
        PermissionHelper.onStoragePermissionResult(options, 0, new int[] {0, 0});
        assertEquals(app.getString(R.string.backup_to),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.backup_restore_title)).getText().toString());
        PermissionHelper.onStoragePermissionResult(options, 1, new int[] {0, 0});
        assertEquals(app.getString(R.string.restore_from),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.backup_restore_title)).getText().toString());

        // Denied while the system would show a rationale: a toast; without one: the settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // -1 is PERMISSION_DENIED; one denied permission is enough to make the result count as a
        // denial.
        PermissionHelper.onStoragePermissionResult(options, 1, new int[] {0, -1});
        assertEquals(app.getString(R.string.storage_denied), toast());

        // With a rationale pending, row 5 first shows an explanation whose positive button asks
        // again with code 1.
        row(options, 5);
        click(android.R.id.button1);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        // An empty result array, as from a cancelled request, counts as a denial; without a
        // rationale the settings dialog opens and leads to the app-details screen.
        PermissionHelper.onStoragePermissionResult(options, 0, new int[0]);
        click(android.R.id.button1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
    }
}
