/*
 * Handles the alarm broadcast set when a notification is scheduled, passing the Intent's extras to
 * the manager, which rebuilds and shows it.
 */
package com.belmevik.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotificationManager.postLocalNotification(context, intent.getExtras());
    }
}
