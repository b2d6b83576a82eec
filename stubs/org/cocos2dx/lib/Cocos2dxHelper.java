/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the asset manager of the activity and the
 * engine's boolean key-value store, kept in SharedPreferences.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

public class Cocos2dxHelper {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static Activity sActivity = null;
    private static AssetManager sAssetManager = null;

    public static void init(final Activity activity) {
        sActivity = activity;
        sAssetManager = activity.getAssets();
    }

    public static AssetManager getAssetManager() {
        return sAssetManager;
    }

    /**
     * A non-boolean stored value throws ClassCastException here; cocos2d-x's helper instead
     * converts a stored string or number.
     */
    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences preferences() {
        return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
