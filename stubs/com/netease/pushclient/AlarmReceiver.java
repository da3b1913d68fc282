// Stand-in for the push SDK's alarm receiver: a local notice that falls due is shown as a notification.
package com.netease.pushclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "local_notices";

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getData().getSchemeSpecificPart();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Notices", NotificationManager.IMPORTANCE_DEFAULT));
        // Tapped, it opens the game.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notice = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra(NativePushManager.EXTRA_TITLE))
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // Tagged by alarm id with the fixed number 0, a notice replaces that alarm's earlier one
        // instead of adding another.
        nm.notify(id, 0, notice);
        NativePushManager.fired(id);
    }
}
