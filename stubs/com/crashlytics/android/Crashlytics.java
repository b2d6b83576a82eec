/*
 * Stand-in for Crashlytics: its log lines go to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
