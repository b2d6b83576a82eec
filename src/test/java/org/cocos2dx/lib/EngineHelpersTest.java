/*
 * Tests two engine helpers on Robolectric. Cocos2dxFileUtils' asset queries must agree with the
 * AssetManager and give false, -1 or null for missing paths. Cocos2dxChoreographer is a thread
 * that asks its view to render each frame. The view overrides requestRender to count calls, so the
 * render count shows the choreographer's pace, pausing and stopping.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Choreographer;

import com.belmevik.android.app.Host;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {

    private final AtomicInteger renders = new AtomicInteger();
    private final Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(RuntimeEnvironment.getApplication()) {
        @Override
        public void requestRender() {
            renders.incrementAndGet();
        }
    };

    @Test
    public void assetQueriesAtTheRootAndInAFolder() throws Exception {
        Host.launch();
        String spinner = "assets/EpisodeSpinner_0001.png";
        assertTrue(Cocos2dxFileUtils.isAssetDirectoryExist("/"));
        assertArrayEquals(RuntimeEnvironment.getApplication().getAssets().list(""), Cocos2dxFileUtils.listAssetFiles(""));
        assertTrue(Cocos2dxFileUtils.isAssetFileExist(spinner));
        assertEquals(123, Cocos2dxFileUtils.getAssetFileSize(spinner));
        // The first four bytes are the PNG signature, so the returned contents are the file's own
        // bytes.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(Cocos2dxFileUtils.getAssetContents(spinner), 4));

        assertFalse(Cocos2dxFileUtils.isAssetFileExist("assets/missing.png"));
        assertFalse(Cocos2dxFileUtils.isAssetDirectoryExist("missing"));
        assertEquals(-1, Cocos2dxFileUtils.getAssetFileSize("assets/missing.png"));
        assertNull(Cocos2dxFileUtils.getAssetContents("assets/missing.png"));
        assertNull(Cocos2dxFileUtils.listAssetFiles("missing"));
    }

    @Test
    public void choreographerRunsWhileResumedAndStopsWhenPausedOrInvalidated() throws Exception {
        Cocos2dxChoreographer choreographer = new Cocos2dxChoreographer(view);
        choreographer.start();
        Host.await(() -> renders.get() > 2);
        assertTrue(renders.get() > 2);

        choreographer.onPause();
        // The sleep lets a frame already under way finish before the count is taken; the count
        // must then hold still for 200 ms.
        Thread.sleep(100);
        int paused = renders.get();
        Thread.sleep(200);
        assertEquals(paused, renders.get());

        choreographer.onResume();
        Host.await(() -> renders.get() > paused + 2);
        assertTrue(renders.get() > paused + 2);

        choreographer.invalidate();
        // invalidate must end the thread; join waits up to 5 s for it.
        choreographer.join(5000);
        assertFalse(choreographer.isAlive());
    }

    @Test
    public void choreographerThrottlesToTheAnimationInterval() throws Exception {
        Cocos2dxChoreographer choreographer = new Cocos2dxChoreographer(view);
        Field field = Cocos2dxChoreographer.class.getDeclaredField("mChoreographer");
        field.setAccessible(true);
        // doFrame is driven by hand here without start(), so the private field is first set to the
        // test thread's Choreographer.
        field.set(choreographer, Choreographer.getInstance());
        long frame = 16_666_667L;
        long t = System.nanoTime();

        choreographer.doFrame(t);
        choreographer.doFrame(t + frame);
        assertEquals(2, renders.get());

        // At 1/30 s only every second 1/60 s frame renders. t+2 frames comes one frame after the
        // last render at t+frame and is skipped; t+3 frames comes two frames after it and renders.
        Cocos2dxChoreographer.setAnimationInterval(1.0f / 30.0f);
        try {
            choreographer.doFrame(t + 2 * frame);
            assertEquals(2, renders.get());
            choreographer.doFrame(t + 3 * frame);
            assertEquals(3, renders.get());

            // A paused choreographer renders nothing, however long it has been since the last
            // frame.
            choreographer.onPause();
            choreographer.doFrame(t + 10 * frame);
            assertEquals(3, renders.get());
        } finally {
            // The interval is set on the class, so it is put back to 1/60 s for the other tests.
            Cocos2dxChoreographer.setAnimationInterval(1.0f / 60.0f);
        }
    }
}
