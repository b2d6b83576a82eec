/*
 * Stand-in for the cocos2d-x engine's GL view: it draws nothing. While resumed it runs a
 * Cocos2dxChoreographer that asks it for renders; it pauses the choreographer with the activity
 * and invalidates it when destroyed.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.SurfaceView;

public class Cocos2dxGLSurfaceView extends SurfaceView {

    private Cocos2dxChoreographer mChoreographer = null;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /** Asks for one frame; the engine's renderer would draw it. */
    public void requestRender() {
        postInvalidate();
    }

    public void onResume() {
        if (mChoreographer == null && Cocos2dxChoreographer.isAvailable()) {
            mChoreographer = new Cocos2dxChoreographer(this);
            mChoreographer.start();
        } else if (mChoreographer != null) {
            mChoreographer.onResume();
        }
    }

    public void onPause() {
        if (mChoreographer != null) {
            mChoreographer.onPause();
        }
    }

    public void onDestroy() {
        if (mChoreographer != null) {
            mChoreographer.invalidate();
            mChoreographer = null;
        }
    }
}
