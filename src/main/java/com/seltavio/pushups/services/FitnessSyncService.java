package com.seltavio.pushups.services;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.seltavio.common.FitnessClient;
import com.seltavio.pushups.RecordDatabase;
import com.seltavio.pushups.backup.BackupRecord;
import com.seltavio.pushups.util.PreferenceStore;

import java.util.List;

/**
 * Hands the workouts started since the last sync to Google Fit, then stores the new sync time.
 */
public class FitnessSyncService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        long now = System.currentTimeMillis();
        // null means no workout was ever stored, so there is nothing to hand over.
        List<BackupRecord> records = RecordDatabase.getInstance().getBackupRecords(this,
                PreferenceStore.getGoogleFitSyncTime(this));
        if (records == null || FitnessClient.insertSessions(this, records)) {
            PreferenceStore.setGoogleFitSyncTime(this, now);
        }
    }
}
