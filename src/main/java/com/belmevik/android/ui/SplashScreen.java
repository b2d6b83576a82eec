/*
 * Shows a non-cancellable dialog that covers the screen with a scaled splash image and a
 * frame-by-frame spinner, and swallows touches until it is dismissed. begin creates a single
 * instance, whose constructor starts a dedicated HandlerThread and posts show to it. finish posts
 * hide to that same thread, then lets the looper quit once the queued messages have run. The image
 * asset is chosen from the screen's pixel size and aspect ratio, and the spinner frames are read
 * from numbered assets until one is missing.
 */
package com.belmevik.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import com.belmevik.android.episodeplusplus.R;

import java.io.IOException;
import java.io.InputStream;

public class SplashScreen {

    static final String TAG = "SplashScreen";

    /**
     * Single live instance; begin ignores further calls while it is set, and finish clears it.
     */
    static SplashScreen _instance;

    private Activity _activity;
    /**
     * Its looper runs both show and hide, so the dialog is created and dismissed on the same
     * thread.
     */
    private HandlerThread _handlerThread;
    private Handler _handler;
    private AppCompatDialog _dialog;

    /**
     * Returns null when the asset cannot be opened, and decodeStream yields null for undecodable
     * data; try-with-resources closes the stream.
     */
    private static Bitmap getBitmap(Context context, String path) {
        Bitmap bitmap;
        try (InputStream input = context.getAssets().open(path)) {
            bitmap = BitmapFactory.decodeStream(input);

        } catch (IOException e) {
            bitmap = null;
        }
        return bitmap;
    }

    private void show() {
        try {
            DisplayMetrics metrics = _activity.getResources().getDisplayMetrics();
            // Raw pixel sizes, used both for asset selection and for the absolute child positions.
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            LoadingScreenFrameLayout frameLayout = new LoadingScreenFrameLayout(_activity);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            View splashScreenImage = EpisodeGenericUIFactory.splashScreen(_activity, screenWidth, screenHeight);
            // A missing splash image or spinner is skipped; the dialog is still shown with
            // whatever was built.
            if (splashScreenImage != null)
                frameLayout.addView(splashScreenImage);

            View loadingSpinner = PELoadingSpinner.create(_activity, screenWidth, screenHeight);
            if (loadingSpinner != null)
                frameLayout.addView(loadingSpinner);

            // Not cancellable, so back presses do not dismiss it; only finish does.
            _dialog = new AppCompatDialog(_activity, R.style.Theme_AppCompat_Dialog_Transparent);
            _dialog.supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_MODE_OVERLAY);
            _dialog.setCancelable(false);
            _dialog.setContentView(frameLayout);

            _dialog.show();

        } catch(Exception e) {
            // Failures are logged and leave no dialog on screen; _dialog may stay null if
            // construction threw before it was assigned.
            Log.d(TAG, "Exception showing dialog");
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void hide() {
        try {
            // If show failed before assigning _dialog, this call throws and the exception is
            // logged here.
            _dialog.dismiss();

        } catch(Exception e) {
            Log.d(TAG, "Exception hiding dialog");
            Log.e(TAG, e.getMessage(), e);
        }
    }

    SplashScreen(Activity activity) {
        _activity = activity;

        _handlerThread = new HandlerThread("SplashScreenThread");
        _handlerThread.start();

        _handler = new Handler(_handlerThread.getLooper());
        // show runs on the new thread's looper rather than the caller's thread, so begin returns
        // without waiting for the dialog.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                show(); }
        });
    }

    void end() {
        // hide is queued behind show, so a finish right after begin still dismisses the dialog
        // after it was shown; quitSafely below stops the looper only after these queued messages
        // have run.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                hide(); }
        });

        // Requires API 18+
        _handlerThread.quitSafely();
    }

    /**
     * The first caller's activity is kept; later calls before finish are ignored.
     */
    public static void begin(Activity activity) {
        if (_instance == null) {
            _instance = new SplashScreen(activity);
        }
    }

    public static void finish() {
        if (_instance != null) {
            _instance.end();
            // Cleared at once so a later begin can create a new splash while the old thread is
            // still hiding.
            _instance = null;
        }
    }

    /**
     * AbsoluteLayout lets the factories place children by x and y through
     * AbsoluteLayout.LayoutParams.
     */
    class LoadingScreenFrameLayout extends AbsoluteLayout {

        public LoadingScreenFrameLayout(Context context) {
            super(context);
        }

        // Intercept touches by not forwarding onTouchEvent.
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }

        // Swallow touches by not returning false.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    static class EpisodeGenericUIFactory {

        static View splashScreen(Context context, int screenWidth, int screenHeight) {
            // Returns null when no asset name applies or the asset cannot be decoded; show then
            // leaves the image out.
            String splashScreen = UserInterfaceConstants.deviceSpecificSplashScreen(context, screenWidth, screenHeight);
            if (splashScreen == null)
                return null;

            // Load the specified device-specific splash screen
            Bitmap srcBitmap = getBitmap(context, splashScreen);
            if (srcBitmap == null)
                return null;

            ImageView imageView = new ImageView(context);
            imageView.setImageAlpha(0xfe);
            // Fills the whole screen from the top-left corner.
            imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight, 0, 0));

            // Draw the image onto a background-sized canvas, scaling the image to fill the screen width
            Bitmap dstBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

            int sourceWidth = srcBitmap.getWidth();
            int sourceHeight = srcBitmap.getHeight();

            Canvas canvas = new Canvas(dstBitmap);
            Rect sourceRect = new Rect(0, 0, sourceWidth, sourceHeight);

            // Draw the source bitmap to fit the width but aligned to the bottom
            float aspectRatio = screenWidth / (float)sourceWidth;
            // Example: a 1080x2340 screen and a 750x1334 image give a scale of 1.44, a drawn
            // height of 1920.96 and a startY of 419, leaving the top 419 rows transparent; a
            // taller scaled image gives a negative startY, and its top is cut off.
            int startY = (int)(screenHeight - (aspectRatio * sourceHeight));
            Rect destinationRect = new Rect(0, startY, screenWidth, screenHeight);

            Paint paint = new Paint();
            // Filtering smooths the image when it is scaled.
            paint.setFilterBitmap(true);
            paint.setDither(false);
            canvas.drawBitmap(srcBitmap, sourceRect, destinationRect, paint);

            imageView.setImageBitmap(dstBitmap);

            return imageView;
        }
    }

    static class PELoadingSpinner {

        /**
         * The frame number is zero-padded to four digits, so frame 1 is
         * "assets/EpisodeSpinner_0001.png".
         */
        static final String downloadableSpriteSpinnerSpriteFilename = "assets/EpisodeSpinner_%04d.png";

        static View create(Context context, int screenWidth, int screenHeight) {
            AnimationDrawable spinnerAnimation = new AnimationDrawable();
            int frameWidth = -1, frameHeight = -1;
            int frameIndex = 1;

            // Frames load from 1 upward and stop at the first index whose asset is missing or
            // undecodable, so the numbering must be contiguous.
            while (true) {
                Bitmap frameBitmap = getBitmap(context, String.format(downloadableSpriteSpinnerSpriteFilename, frameIndex));
                if (frameBitmap == null)
                    break;

                // Only the first frame's size is used for the layout.
                if (frameWidth == -1) {
                    frameWidth = frameBitmap.getWidth();
                    frameHeight = frameBitmap.getHeight();
                }

                // Each frame is shown for 16 ms, and an AnimationDrawable loops by default.
                spinnerAnimation.addFrame(new BitmapDrawable(context.getResources(), frameBitmap), 16);

                ++frameIndex;
            }

            ImageView imageView = new ImageView(context);
            imageView.setBackground(spinnerAnimation);

            spinnerAnimation.start();

            // With no frames, frameWidth stays -1, no layout params are set and the view holds an
            // empty animation. Example: a 1080x1920 screen with 120x120 frames places the spinner
            // at x 480, y 1920 - 180 = 1740.
            if (frameWidth > 0)
                imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(frameWidth, frameHeight, (screenWidth - frameWidth) / 2, screenHeight - (frameHeight / 2 + frameHeight)));

            return imageView;
        }
    }

    static class UserInterfaceConstants {

        // iPhones
        static final String splashScreenIphone4 = "assets/Default-700@2x.jpg";
        static final String splashScreenIphone5 = "assets/Default-700-568h@2x.jpg";
        static final String splashScreenIphone6 = "assets/Default-800-667h@2x.jpg";
        static final String splashScreenIphone6Plus = "assets/Default-800-Portrait-736h@3x.jpg";
        static final String splashScreenSuperRetina = "assets/Default-1100-Portrait-2436h@3x.jpg";

        // iPads
        static final String splashScreenTablet = "assets/Default-700-Portrait~ipad.jpg";
        static final String splashScreenTabletHighRes = "assets/Default-700-Portrait@2x~ipad.jpg";

        static float getDensity(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.density;
        }

        static String deviceSpecificSplashScreen(Context context, float screenWidth, float screenHeight) {
            // Height over width, in the pixel units passed by show.
            double aspectRatio = screenHeight / screenWidth;

            // Example: for 1536x2048 the ratio is 1.333 and the height is not below 500, so this
            // test fails and the next one picks a tablet asset by density.
            if (aspectRatio < 1.5555555555555556 && screenHeight < 500)
                return splashScreenIphone4;
            else if (aspectRatio < 1.3888888888888888) {
                // A density of 1.0 or less takes the lower-resolution tablet asset.
                if (getDensity(context) <= 1.0f)
                    return splashScreenTablet;
                return splashScreenTabletHighRes;
            }

            // Example: 1080x1920 gives 1.778, below this bound, and a height of 1920 falls through
            // to splashScreenIphone6Plus; 1080x2340 gives 2.17 and reaches
            // splashScreenSuperRetina.
            if (aspectRatio < 1.8333333333333333) {
                // iPhones
                if(screenHeight < 500)       // Iphone 4 portrait
                    return splashScreenIphone4;
                else if (screenHeight < 600) // Iphone 5 portrait
                    return splashScreenIphone5;
                else if (screenHeight < 700) // iPhone 6 portrait
                    return splashScreenIphone6;

                return splashScreenIphone6Plus;
            }

            return splashScreenSuperRetina;
        }
    }
}
