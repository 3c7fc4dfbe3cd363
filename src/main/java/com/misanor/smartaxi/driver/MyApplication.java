/*
 * Registers one lifecycle handler for every activity when the app process starts.
 */
package com.misanor.smartaxi.driver;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new MyLifecycleHandler());
	}



}
