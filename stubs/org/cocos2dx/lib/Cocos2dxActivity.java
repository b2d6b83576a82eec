/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: it keeps the activity as the engine's
 * context, loads the native libraries from onCreate, lays out a frame with the GL view and forwards
 * the lifecycle to that view. The engine itself (renderer, input, native bridge) is not here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

    private static Context sContext = null;

    protected FrameLayout mFrameLayout = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;

    public static Context getContext() {
        return sContext;
    }

    /** The stand-in shows no navigation bar, so there is nothing to hide. */
    public void setEnableVirtualButton(boolean value) {
    }

    protected void onLoadNativeLibraries() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
        sContext = this;
        Cocos2dxHelper.init(this);

        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        mGLSurfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mGLSurfaceView.onDestroy();
        super.onDestroy();
    }
}
