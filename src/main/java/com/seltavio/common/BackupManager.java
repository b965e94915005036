/*
 * Makes and restores backups, either in local storage or through a Dropbox account. Backup closes
 * the database, serializes the preferences into the cache dir and zips both files. Restore unpacks
 * the zip, reads the preferences, then overwrites the database file and stores the preferences.
 * The Dropbox calls start an account link when none exists, and onLinked re-runs the request that
 * asked for it. Upload and download results come back through the DropboxCallback methods, which
 * record the time and show a toast.
 */
package com.seltavio.common;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.seltavio.dropbox.DropboxCallback;
import com.seltavio.dropbox.DropboxError;
import com.seltavio.dropbox.DropboxManager;
import com.seltavio.pushups.R;
import com.seltavio.pushups.RecordDatabase;
import com.seltavio.pushups.util.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A backup is one zip holding the database file and the preferences map. The local one lives in
 * the "PushUps" folder on external storage; the Dropbox one is made in the cache dir and uploaded.
 */
public class BackupManager implements BackupRestoreListener, DropboxCallback {
    /**
     * Restore also reads the unpacked database under this name.
     */
    private static final String DB_NAME = "PushUps_Mos.db";
    /**
     * The serialized preferences use this file name both in the cache dir and inside the zip.
     */
    private static final String PREFS_NAME = "preferences";
    private static final String BACKUP_NAME = "pushups_backup.zip";
    // Link types handed to DropboxManager.startLink and given back to onLinked.
    private static final int LINK_BACKUP = 1;
    private static final int LINK_RESTORE = 2;

    private final Activity activity;
    private final DropboxManager dropboxManager;

    public BackupManager(Activity activity) {
        this.activity = activity;
        // Link, upload and download results come back to this object's DropboxCallback methods.
        dropboxManager = new DropboxManager(activity, "YOUR_DROPBOX_APP_KEY");
        dropboxManager.setListener(this);
    }

    /**
     * Both request methods use only the local backup.
     */
    public void requestBackup() {
        backupToLocal();
    }

    public void requestRestore() {
        restoreFromLocal();
    }

    @Override
    public DropboxManager getDropboxManager() {
        return dropboxManager;
    }

    @Override
    public void backupToLocal() {
        File dir = new File(Environment.getExternalStorageDirectory(), "PushUps");
        dir.mkdirs();
        toast(writeBackup(new File(dir, BACKUP_NAME)) ? R.string.backup_done : R.string.backup_failed);
    }

    @Override
    public void restoreFromLocal() {
        restore(new File(new File(Environment.getExternalStorageDirectory(), "PushUps"), BACKUP_NAME));
    }

    /**
     * Without a linked account the link starts first; onLinked then uploads.
     */
    @Override
    public void backupToDropbox() {
        if (!dropboxManager.isLinked()) {
            // LINK_BACKUP comes back through onLinked, which calls this method again once the
            // account is linked.
            dropboxManager.startLink(LINK_BACKUP);
        } else if (writeBackup(dropboxFile())) {
            dropboxManager.uploadBackup(dropboxFile(), BACKUP_NAME);
        } else {
            toast(R.string.backup_failed);
        }
    }

    @Override
    public void restoreFromDropbox() {
        if (!dropboxManager.isLinked()) {
            dropboxManager.startLink(LINK_RESTORE);
        } else {
            // The download goes to the cache file, and onDownloadSuccess restores from it.
            dropboxManager.downloadBackup(dropboxFile(), BACKUP_NAME);
        }
    }

    @Override
    public void unlinkDropbox() {
        dropboxManager.unlink();
    }

    @Override
    public void onLinked(int linkType) {
        // Re-runs the request that started the link; any other link type is ignored.
        if (linkType == LINK_BACKUP) {
            backupToDropbox();
        } else if (linkType == LINK_RESTORE) {
            restoreFromDropbox();
        }
    }

    /**
     * Only logged: DropboxManager also reports here on each return to the screen while no account
     * is linked.
     */
    @Override
    public void onLinkFailed(int linkType, DropboxError error) {
        Log.d("BackupManager", "Dropbox link failed: " + error.getMessage());
    }

    @Override
    public void onUploadSuccess() {
        // The time is recorded only after a successful upload; BackupDialog shows it for a linked
        // account.
        PreferenceStore.setDropboxBackupTime(activity, System.currentTimeMillis());
        toast(R.string.backup_done);
    }

    @Override
    public void onUploadFailed(DropboxError error) {
        toast(R.string.backup_failed);
    }

    @Override
    public void onDownloadSuccess() {
        // The restore time is stored before the zip is unpacked, so it is set even when the
        // restore then fails.
        PreferenceStore.setDropboxRestoreTime(activity, System.currentTimeMillis());
        restore(dropboxFile());
    }

    @Override
    public void onDownloadFailed(DropboxError error) {
        toast(R.string.restore_failed);
    }

    private File dropboxFile() {
        return new File(activity.getCacheDir(), BACKUP_NAME);
    }

    /**
     * The database is closed first so that everything it holds is in its file.
     */
    private boolean writeBackup(File zip) {
        try {
            RecordDatabase.getInstance().close();
            // Copying into a HashMap means the written object is always a HashMap, whatever map
            // getAll returns; a value that can't be serialized throws an IOException and the
            // method returns false.
            File prefsFile = new File(activity.getCacheDir(), PREFS_NAME);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(prefsFile));
            try {
                out.writeObject(new HashMap<String, Object>(PreferenceStore.getAll()));
            } finally {
                out.close();
            }
            // The zip holds exactly two files, the database and the serialized preferences.
            ZipUtils.zipFiles(Arrays.asList(activity.getDatabasePath(DB_NAME), prefsFile), zip);
            return true;
        } catch (IOException e) {
            Log.e("BackupManager", "backup failed", e);
            return false;
        }
    }

    /**
     * Both parts are unpacked and the preferences read before the database file is replaced.
     */
    @SuppressWarnings("unchecked")
    private void restore(File zip) {
        // With no zip file, nothing is changed and only the no_backup toast shows.
        if (!zip.exists()) {
            toast(R.string.no_backup);
            return;
        }
        try {
            File dir = new File(activity.getCacheDir(), "restore");
            ZipUtils.unzipAll(zip, dir.getPath());
            Map<String, ?> prefs;
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, PREFS_NAME)));
            try {
                // A wrong class or a missing class fails here, before the database is touched, and
                // the broad catch below reports it.
                prefs = (Map<String, ?>) in.readObject();
            } finally {
                in.close();
            }
            // Closed so the file can be replaced while nothing has it open.
            RecordDatabase.getInstance().close();
            File database = activity.getDatabasePath(DB_NAME);
            // Creates the databases folder, which may not exist yet if the app never opened its
            // database.
            database.getParentFile().mkdirs();
            copy(new File(dir, DB_NAME), database);
            // If storing the preferences throws, the database file has already been replaced.
            PreferenceStore.restoreAll(activity, prefs);
            toast(R.string.restore_done);
        } catch (Exception e) {
            Log.e("BackupManager", "restore failed", e);
            toast(R.string.restore_failed);
        }
    }

    /**
     * Copies in 8 KB chunks and overwrites the target; the nested finally blocks close both
     * streams even when a read or write throws.
     */
    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Every result of this class reaches the user as a short toast built from a string resource.
     */
    private void toast(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }
}
