/*
 * Stand-in for Fabric, the crash reporting host: with() starts the given kits and reports them in
 * the log. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Initializing " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
