/*
 * Application subclass that only runs the default startup.
 */
package com.belmevik.android.app;

import android.app.Application;

public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
