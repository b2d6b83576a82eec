/*
 * Drives rendering from vsync. A dedicated looper thread receives Choreographer frame callbacks
 * and asks the GL surface view to render, skipping frames so that renders follow the static
 * animation interval that all instances share. run() creates the looper on its own thread. onPause
 * and onResume stop and restart the callback chain, and invalidate() ends the loop or keeps it
 * from starting.
 */
package org.cocos2dx.lib;

import android.os.Build;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Requests renders from {@link Choreographer} frame callbacks on a dedicated
 * looper thread, throttled to the configured animation interval.
 */
public class Cocos2dxChoreographer extends Thread implements Choreographer.FrameCallback{
    private static final String TAG = "Cocos2dxChoreographer";
    private static final long NANOSECONDSPERMILLISECOND = 1000000;
    private static final long NANOSECONDSPERSECOND = 1000000000;

    private static long sAnimationInterval = (long) (1.0f / 60.0f * NANOSECONDSPERSECOND);

    private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
    private Looper mLooper;
    private long mLastTickInNanoSeconds;
    private Choreographer mChoreographer;
    private boolean mPaused;
    private boolean mInvalidated;

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void setAnimationInterval(float interval) {
        sAnimationInterval = (long) (interval * NANOSECONDSPERSECOND);
    }



    public Cocos2dxChoreographer(Cocos2dxGLSurfaceView surfaceView_) {
        mCocos2dxGLSurfaceView = surfaceView_;
        mLastTickInNanoSeconds = System.nanoTime();
    }

    @Override
    public void run() {
        if (mInvalidated) return;
        Thread.currentThread().setName("VSyncPump");
        // Choreographer.getInstance() needs a looper on the calling thread, so one is prepared
        // first.
        Looper.prepare();
        mChoreographer = Choreographer.getInstance();
        mChoreographer.postFrameCallback(this);
        synchronized (this) {
            // An invalidate() since the check above finds no looper to quit, so it is seen here.
            if (mInvalidated) return;
            mLooper = Looper.myLooper(); // myLooper will be used in invalidate to quit the loop
        }
        Looper.loop();
        mLooper = null;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Returning without reposting ends the callback chain, and onResume() posts it again.
        if(mPaused) {
            return;
        }
        // Every frame renders when the interval is 60 fps or faster. Otherwise a frame renders
        // once at most 1 ms of the interval remains. At 30 fps (33.3 ms) with 16.7 ms vsync, the
        // first frame leaves 16.7 ms and is skipped, and the next leaves about 0 and renders.
        if (sAnimationInterval <= 1.0f / 60.0f * NANOSECONDSPERSECOND
                || sAnimationInterval - (frameTimeNanos - mLastTickInNanoSeconds)
                        <= NANOSECONDSPERMILLISECOND) {

            mLastTickInNanoSeconds = frameTimeNanos;
            mCocos2dxGLSurfaceView.requestRender();
        }
        // Frame callbacks fire once, so the next one is posted even when this frame was skipped.
        mChoreographer.postFrameCallback(this);
    }

    public void onResume() {
        mPaused = false;
        if (mChoreographer != null)
            mChoreographer.postFrameCallback(this);
    }

    public void onPause() {
        mPaused = true;
    }

    public synchronized void invalidate() {
        if (mLooper != null)
            mLooper.quit();
        mInvalidated = true;
    }
}
