// Stand-in for the Google sign-in and Google Fit connection, which can't be had here: connecting
// always succeeds and the sessions handed over are only counted.
package com.seltavio.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltavio.pushups.backup.BackupRecord;

import java.util.List;

public class FitnessClient {
    private final SyncCallback callback;

    public FitnessClient(Activity activity, SyncCallback callback) {
        this.callback = callback;
    }

    public void connect() {
        callback.onConnected();
    }

    public void disconnect() {
        callback.onDisconnected();
    }

    /**
     * Reports the code as a failed connection.
     */
    public void notifyResult(int code) {
        callback.onConnectFailed(code);
    }

    /**
     * No sign-in screen is ever started, so no result is waited for.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static boolean insertSessions(Context context, List<BackupRecord> records) {
        Log.d("FitnessClient", "sessions handed to Fit: " + records.size());
        return true;
    }
}
