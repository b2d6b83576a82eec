/*
 * Entry activity for a Cocos2d-x game. It loads the native library, turns on Crashlytics crash
 * reporting and stores lifecycle flags through Cocos2dxHelper, so the next launch can tell how the
 * previous run ended. On creation it reads the flags left by the last run into static fields, then
 * resets them. Later lifecycle callbacks keep the stored flags current. Activity results go first
 * to purchase and sign-in handlers, and critical memory pressure is passed to native code.
 */
package com.belmevik.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.belmevik.android.auth.FacebookAuth;
import com.belmevik.android.auth.GoogleAuth;
import com.belmevik.android.iap.InAppPurchase;
import com.belmevik.android.ui.SplashScreen;
import com.getkeepsafe.relinker.ReLinker;
import com.getkeepsafe.relinker.ReLinkerInstance;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MainActivity extends Cocos2dxActivity {

	private static final String TAG = "MainActivity";

  /**
   * Set in onCreate before Fabric.with runs, and read through getDidCrashOnLastSession.
   */
  private static boolean s_didCrashOnLastSession = false;

  /**
   * Snapshot of the previous run's stored flags, taken in onCreate. Flags not yet stored default
   * to destroyed true, active false, focus false and paused true, which looks like a clean
   * shutdown. If onCreate returns early, these keep Java's default of false.
   */
  private static boolean s_wasAppDestroyed;
  private static boolean s_wasAppActive = false;
  private static boolean s_wasAppOnFocus = false;
  private static boolean s_wasAppOnPause;

  /**
   * Keys for the boolean flags kept by Cocos2dxHelper.
   */
  private static final String APP_DESTROYED = "AppDestroyed";
  private static final String APP_ACTIVE = "AppActive";
  private static final String APP_ON_FOCUS = "AppOnFocus";
  private static final String APP_ON_PAUSE = "AppOnPause";

	/**
	 * Reads the library name from the manifest meta-data "android.app.lib_name". ReLinker loads it
	 * with recursively(), so dependencies load too, and logs under the "ReLinker" tag. Any
	 * exception is only printed and the method returns normally.
	 */
	public static void loadNativeLibraries(final Context context, final String packageName) {
		try {
			final ApplicationInfo applicationInfo =
					context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			final String libraryName = applicationInfo.metaData.getString("android.app.lib_name");
			ReLinker.Logger logger = new ReLinker.Logger() {
				@Override
				public void log(final String message) {
					Log.d("ReLinker", message);
				}
			};
			ReLinkerInstance reLinker = ReLinker.log(logger);
			reLinker.recursively();
			reLinker.loadLibrary(context, libraryName);
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	protected void onLoadNativeLibraries() {
		loadNativeLibraries(this, this.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The splash screen and the virtual-button setting are both applied before super.onCreate.
		SplashScreen.begin(this);
		super.setEnableVirtualButton(false);
		super.onCreate(savedInstanceState);
    // Don't move this after the call to Fabric.with
    s_didCrashOnLastSession = doesCrashlyticsHaveCrashReports();

		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

		// Stop the original app from continuing if an extra was killed and relaunched.
		if (!isTaskRoot()) {
			// This return comes before the flags are read and reset, so a non-root instance leaves
			// both the stored flags and the static fields unchanged.
			return;
		}

    // Read before reset. For example, if the last run got onStart and was then killed without
    // onStop, the stored APP_ACTIVE is still true, so s_wasAppActive becomes true.
    s_wasAppDestroyed = getLifeCycleValue(APP_DESTROYED, true);
    s_wasAppActive = getLifeCycleValue(APP_ACTIVE, false);
    s_wasAppOnFocus = getLifeCycleValue(APP_ON_FOCUS, false);
    s_wasAppOnPause = getLifeCycleValue(APP_ON_PAUSE, true);

    // Starts this run as not destroyed, inactive, unfocused and paused; later callbacks flip each
    // flag.
    setLifeCycleValue(APP_DESTROYED, false);
    setLifeCycleValue(APP_ACTIVE, false);
    setLifeCycleValue(APP_ON_FOCUS, false);
    setLifeCycleValue(APP_ON_PAUSE, true);

		// Probably not needed with setEnableVirtualButton
		// but just in case if user enables it from the actual settings
		mFrameLayout.setSystemUiVisibility(systemUiVisibilityFlags());
	}

  @Override
  protected void onStart() {
    super.onStart();
    setLifeCycleValue(APP_ACTIVE, true);
  }

  @Override
  protected void onStop() {
    // Flags for leaving a state (stop, lost focus, pause, destroy) are written before the super
    // call. Flags for entering a state are written after it.
    setLifeCycleValue(APP_ACTIVE, false);
    super.onStop();
  }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
    // Set APP_ON_FOCUS to false here to avoid unexpected late onWindowFocusChanged(false) calls
    // after calling onPause

    if (!hasFocus) {
      setLifeCycleValue(APP_ON_FOCUS, false);
    }
		super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      setLifeCycleValue(APP_ON_FOCUS, true);
    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(MainActivity.class.getName(), "Received activity result intent");

		// The first handler that claims the result ends the chain. Only unclaimed results reach
		// super.
		if (InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			return;
		} else if (GoogleAuth.handleActivityResult(requestCode, resultCode, data)) {
			return;
		} else if (FacebookAuth.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
    setLifeCycleValue(APP_ON_PAUSE, false);
	}

	@Override
	protected void onPause() {
    setLifeCycleValue(APP_ON_PAUSE, true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
    setLifeCycleValue(APP_DESTROYED, true);
		super.onDestroy();
	}

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Only TRIM_MEMORY_RUNNING_CRITICAL reaches native code. UnsatisfiedLinkError is caught for
    // the case where the native method is not bound, for example if library loading failed.
    if(level == TRIM_MEMORY_RUNNING_CRITICAL) {
			try {
				memoryWarning();
			} catch(UnsatisfiedLinkError e) {
				Log.d(TAG, "onTrimMemory exception: " + e);
			}
    }
  }

  /**
   * These static getters expose the previous-run snapshot without an activity instance.
   */
  public static boolean getDidCrashOnLastSession() {
  	return s_didCrashOnLastSession;
  }

  public static boolean getWasAppDestroyed() {
    return s_wasAppDestroyed;
  }

  public static boolean getWasAppActive() {
    return s_wasAppActive;
  }

  public static boolean getWasAppOnFocus() {
    return s_wasAppOnFocus;
  }

  public static boolean getWasAppOnPause() {
    return s_wasAppOnPause;
  }

  private native static void memoryWarning();

  /**
   * Flags are kept through Cocos2dxHelper so the next launch can read them in onCreate.
   */
  private void setLifeCycleValue(String key, boolean value) {
    Cocos2dxHelper.setBoolForKey(key, value);
  }

  private boolean getLifeCycleValue(String key, boolean defaultValue) {
    return Cocos2dxHelper.getBoolForKey(key, defaultValue);
  }

  /**
   * True only if some subdirectory of the NDK crash folder holds at least one entry. For example,
   * native/ with an empty s1/ and an s2/ holding one file gives true; loose files alone give
   * false.
   */
  private boolean doesCrashlyticsHaveCrashReports() {
    File crashlyticsPath = new File(
      this.getFilesDir(),
      ".Fabric/com.crashlytics.sdk.android.crashlytics-ndk/native/"
    );
    if (crashlyticsPath.isDirectory()) {
      // A report counts only if a session directory inside is non-empty
      for (File sessionFile : crashlyticsPath.listFiles()) {
        if (sessionFile.isDirectory() && sessionFile.listFiles().length > 0) {
          return true;
        }
      }
    }
    return false;
  }

  private int systemUiVisibilityFlags() {
    // From KitKat on, IMMERSIVE_STICKY is added so bars swiped into view hide again; earlier
    // versions get the same flags without it.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_FULLSCREEN |
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_FULLSCREEN;
  }

}
