package com.seltavio.pushups;

import android.Manifest.permission;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    /**
     * Read and write requests use separate arrays with the same permissions. Request code 0 goes
     * with storagePermissions and code 1 with storagePermissionsRequest, and
     * onStoragePermissionResult relies on that pairing.
     */
    private static final String[] storagePermissions = {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] storagePermissionsRequest = {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Already granted calls back at once. Otherwise the rationale is shown when the system asks
     * for it, or the request goes straight out.
     */
    static void requestStorageWrite(final OptionsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissionsRequest)) {
            activity.onStorageWriteGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissionsRequest)) {
            activity.showStorageRationale(new ExternalStorageRationaleRetry(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissionsRequest, 1);
        }
    }

    static void requestStorageRead(final OptionsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.onStorageReadGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
            activity.showStorageRationale(new ExternalStorageRationale(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    /**
     * The grant results must come from a request with code 0 or 1; other codes are ignored.
     */
    static void onStoragePermissionResult(final OptionsActivity activity, int requestCode,
    int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStorageReadGranted();
                } else {
                    // After a denial, no rationale means the user blocked further prompts, so this
                    // is reported as never ask again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
                        activity.onStorageNeverAskAgain();
                    } else {
                        activity.onStoragePermissionDenied();
                    }
                }
                break;

            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onStorageWriteGranted();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissionsRequest)) {
                        activity.onStorageNeverAskAgain();
                    } else {
                        activity.onStoragePermissionDenied();
                    }
                }
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive. If it is gone,
     * proceed does nothing.
     */
    private static final class ExternalStorageRationale implements PermissionRequest {
        private final WeakReference<OptionsActivity> activityRef;

        private ExternalStorageRationale(OptionsActivity activity) {
            this.activityRef = new WeakReference<OptionsActivity>(activity);
        }

        @Override
        public void proceed() {
            OptionsActivity activity = activityRef.get();
            if (null == activity) return;

            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    private static final class ExternalStorageRationaleRetry implements PermissionRequest {
        private final WeakReference<OptionsActivity> activityRef;

        private ExternalStorageRationaleRetry(OptionsActivity activity) {
            this.activityRef = new WeakReference<OptionsActivity>(activity);
        }

        @Override
        public void proceed() {
            OptionsActivity activity = activityRef.get();
            if (null == activity) return;

            ActivityCompat.requestPermissions(activity, storagePermissionsRequest, 1);
        }
    }
}
