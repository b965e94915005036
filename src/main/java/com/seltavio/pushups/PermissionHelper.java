/*
 * Gates storage backup and restore on the external storage read and write permissions, and reports
 * each outcome to an OptionsActivity. Each request method goes straight on when both are held,
 * asks the activity to show a rationale when the system advises one, and otherwise starts the
 * system request. The activity must pass the request's result to onStoragePermissionResult, which
 * uses the request code to tell backup from restore. The rationale path hands the activity a
 * PermissionRequest whose proceed starts the same system request later.
 */
package com.seltavio.pushups;

import android.Manifest.permission;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    /**
     * Backup and restore requests use separate arrays with the same permissions. Request code 0
     * goes with backupPermissions and code 1 with restorePermissions, and
     * onStoragePermissionResult relies on that pairing.
     */
    private static final String[] backupPermissions = {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] restorePermissions = {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE
    };

    static void requestStorageForRestore(final OptionsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, restorePermissions)) {
            activity.onStorageGrantedForRestore();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, restorePermissions)) {
            // The activity decides whether to go on; calling proceed on this request issues the
            // system request with code 1.
            activity.showStorageRationale(new RestorePermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, restorePermissions, 1);
        }
    }

    static void requestStorageForBackup(final OptionsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, backupPermissions)) {
            activity.onStorageGrantedForBackup();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, backupPermissions)) {
            activity.showStorageRationale(new BackupPermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, backupPermissions, 0);
        }
    }

    /**
     * Codes other than 0 and 1 are ignored. The results count as granted only when PermissionUtils
     * finds every entry granted.
     */
    static void onStoragePermissionResult(final OptionsActivity activity, int requestCode,
    int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStorageGrantedForBackup();
                } else {
                    // After a denial, no advised rationale means further prompts are blocked, so
                    // the activity is told never-ask-again and not plain denied.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, backupPermissions)) {
                        activity.onStorageNeverAskAgain();
                    } else {
                        activity.onStoragePermissionDenied();
                    }
                }
                break;

            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStorageGrantedForRestore();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, restorePermissions)) {
                        activity.onStorageNeverAskAgain();
                    } else {
                        activity.onStoragePermissionDenied();
                    }
                }
                break;
        }
    }

    private static final class BackupPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so that a pending rationale does not keep a finished activity alive; proceed
         * does nothing once the activity has been collected.
         */
        private final WeakReference<OptionsActivity> activityRef;

        private BackupPermissionRequest(OptionsActivity activity) {
            this.activityRef = new WeakReference<OptionsActivity>(activity);
        }

        @Override
        public void proceed() {
            OptionsActivity activity = activityRef.get();
            if (null == activity) return;

            ActivityCompat.requestPermissions(activity, backupPermissions, 0);
        }
    }

    private static final class RestorePermissionRequest implements PermissionRequest {
        private final WeakReference<OptionsActivity> activityRef;

        private RestorePermissionRequest(OptionsActivity activity) {
            this.activityRef = new WeakReference<OptionsActivity>(activity);
        }

        @Override
        public void proceed() {
            OptionsActivity activity = activityRef.get();
            if (null == activity) return;

            ActivityCompat.requestPermissions(activity, restorePermissions, 1);
        }
    }
}
