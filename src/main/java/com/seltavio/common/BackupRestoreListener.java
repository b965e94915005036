package com.seltavio.common;

import com.seltavio.dropbox.DropboxManager;

/**
 * What the backup and restore dialogs ask for.
 */
public interface BackupRestoreListener {
    DropboxManager getDropboxManager();

    void restoreFromDropbox();

    void restoreFromLocal();

    void unlinkDropbox();

    void backupToDropbox();

    void backupToLocal();
}
