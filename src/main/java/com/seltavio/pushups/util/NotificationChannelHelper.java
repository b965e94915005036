/*
 * Groups the notification channel calls of Android O: look up a channel, create one, open its
 * system settings page, and check whether the running platform has channels. A single instance
 * comes from a holder class. getChannel and createChannel need API 26, so callers test isSupported
 * first.
 */
package com.seltavio.pushups.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class NotificationChannelHelper {

    private NotificationChannelHelper(){}

    public static NotificationChannelHelper getInstance() {
        return SingletonHolder.instance;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannel getChannel(Context context, String channelId) {
        try {
            // Returns null both when no channel has this id and when any Throwable is raised,
            // including on a platform without this API. The Throwable is printed.
            NotificationChannel notificationChannel = context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
            if (notificationChannel != null) {
                return notificationChannel;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel(Context context, String channelName, String channelId) {
        // Created at IMPORTANCE_HIGH. Creating a channel whose id already exists does not change
        // the importance that channel already has.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void openChannelSettings(Context context, String channelId) {
        // Opens the system settings page for one channel of this package. This settings action
        // also needs Android O.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        context.startActivity(intent);
    }

    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private static final class SingletonHolder {
        private static final NotificationChannelHelper instance = new NotificationChannelHelper();
    }
}
