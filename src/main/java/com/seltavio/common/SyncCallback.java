package com.seltavio.common;

/**
 * Results of a FitnessClient connection.
 */
public interface SyncCallback {
    void onConnected();

    void onConnectFailed(int errorCode);

    void onSyncError(int errorCode);

    void onDisconnected();
}
