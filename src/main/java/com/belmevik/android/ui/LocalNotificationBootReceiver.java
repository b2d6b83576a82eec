/*
 * On any broadcast it receives, without checking the action, it recreates the stored notification
 * channels and re-registers every stored notification alarm through the manager.
 */
package com.belmevik.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotificationManager.rescheduleAllLocalNotifications(context);
    }
}
