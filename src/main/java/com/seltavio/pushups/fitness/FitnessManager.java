/*
 * Holds one shared FitnessClient in a static field and wires its connection callbacks.
 * getOrCreateClient builds the client only when the field is null. Later calls return that same
 * client and ignore their own activity and useBroadcast arguments. Both onConnected and
 * onConnectFailed call reset, so the next call builds a fresh client bound to its own arguments.
 */
package com.seltavio.pushups.fitness;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.seltavio.common.FitnessClient;
import com.seltavio.common.SyncCallback;
import com.seltavio.pushups.services.FitnessSyncService;
import com.seltavio.pushups.util.PreferenceStore;

public class FitnessManager {
    /**
     * Static, so every caller shares one client until reset sets it back to null.
     */
    private static FitnessClient client = null;

    private FitnessManager() {
    }

    public synchronized static FitnessManager getInstance() {
        return SingletonHolder.instance;
    }

    public static void reset() {
        client = null;
    }

    /**
     * The callback captures the activity and useBroadcast of the call that created the client, not
     * of later calls.
     */
    public FitnessClient getOrCreateClient(final Activity activity, final boolean useBroadcast) {
        if (client == null) {
            client = new FitnessClient(activity, new SyncCallback() {
                @Override
                public void onConnected() {
                    // Broadcast mode stores the sync flag and reports result true on
                    // "com.seltavio.pushups.fitness". Otherwise it queues FitnessSyncService
                    // under job id 1000.
                    if (useBroadcast) {
                        PreferenceStore.setSyncGoogleFit(activity, true);
                        Intent done = new Intent("com.seltavio.pushups.fitness");
                        done.putExtra("result", true);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(done);
                    } else {
                        Log.e("FitnessManager", "Start fitnessSyncService");
                        Intent fitnessService = new Intent();
                        // The work is enqueued with an empty intent under job id 1000.
                        JobIntentService.enqueueWork(activity, FitnessSyncService.class, 1000, fitnessService);
                    }
                    reset();
                }

                @Override
                public void onConnectFailed(int errorCode) {
                    // Only broadcast mode reports a failure; in service mode a failed connection
                    // just clears the client.
                    if (useBroadcast) {
                        Intent done = new Intent("com.seltavio.pushups.fitness");
                        done.putExtra("result", false);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(done);
                        PreferenceStore.setSyncGoogleFit(activity, false);
                    }
                    reset();
                }

                // Sync errors and disconnects neither report anything nor reset the client, so the
                // current client stays cached.
                @Override
                public void onSyncError(int errorCode) {

                }

                @Override
                public void onDisconnected() {

                }
            });
        }
        return client;
    }

    private static class SingletonHolder {
        private static FitnessManager instance = new FitnessManager();
    }
}
