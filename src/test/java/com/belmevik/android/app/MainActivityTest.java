/*
 * Runs MainActivity under Robolectric and checks what it reports across launches. The first test
 * covers a fresh start: the splash dialog shows, the previous-session flags read as a clean
 * shutdown, the content view is immersive full screen, low-memory callbacks reach the game once,
 * and the splash closes once finished. The second test launches twice and checks that the flags
 * left by the first run, together with a crash report directory, are read back on the next launch,
 * and that each lifecycle step writes its Cocos2dxHelper key.
 */
package com.belmevik.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.view.View;
import android.view.ViewGroup;

import com.belmevik.android.ui.SplashScreen;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSplashLoadsGameAndReportsCleanFirstSession() throws Exception {
        // Ends any splash still running from an earlier test in this JVM and waits up to 5 s for
        // its thread, so that the dialog checked below belongs to this launch.
        SplashScreen.finish();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SplashScreenThread")) {
                thread.join(5000);
            }
        }
        ActivityController<MainActivity> controller = Host.launch();
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());

        // With no earlier session, the flags read as destroyed and paused, neither active nor
        // focused, and not crashed.
        assertTrue(MainActivity.getWasAppDestroyed());
        assertTrue(MainActivity.getWasAppOnPause());
        assertFalse(MainActivity.getWasAppActive());
        assertFalse(MainActivity.getWasAppOnFocus());
        assertFalse(MainActivity.getDidCrashOnLastSession());
        assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());

        int flags = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN, flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN));

        // Two trim levels are sent, yet the game receives exactly one memoryWarning call.
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(1, Host.game().size());
        assertEquals("MainActivity.memoryWarning()", Host.game().get(0));

        SplashScreen.finish();
        Host.await(() -> !splash.isShowing());
        assertFalse(splash.isShowing());
    }

    @Test
    public void nextLaunchReportsHowTheLastSessionEnded() {
        ActivityController<MainActivity> first = Host.launch();
        first.windowFocusChanged(true);
        // A report directory under the crash reporter's native session path makes the second
        // launch report a crash on the last session.
        File session = new File(first.get().getFilesDir(), ".Fabric/com.crashlytics.sdk.android.crashlytics-ndk/native/s1");
        assertTrue(new File(session, "report").mkdirs());

        ActivityController<MainActivity> second = Host.launch();
        assertFalse(MainActivity.getWasAppDestroyed());
        assertTrue(MainActivity.getWasAppActive());
        assertTrue(MainActivity.getWasAppOnFocus());
        assertFalse(MainActivity.getWasAppOnPause());
        assertTrue(MainActivity.getDidCrashOnLastSession());

        // The second launch starts with AppOnFocus false, so each step below can be seen flipping
        // its own key.
        assertFalse(Cocos2dxHelper.getBoolForKey("AppOnFocus", true));
        second.windowFocusChanged(true);
        assertTrue(Cocos2dxHelper.getBoolForKey("AppOnFocus", false));
        second.pause();
        assertTrue(Cocos2dxHelper.getBoolForKey("AppOnPause", false));
        second.stop();
        assertFalse(Cocos2dxHelper.getBoolForKey("AppActive", true));
        second.destroy();
        assertTrue(Cocos2dxHelper.getBoolForKey("AppDestroyed", false));
    }
}
