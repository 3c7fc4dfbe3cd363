package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts this app's started and stopped activities, so that the app knows whether one of them is
 * on screen.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	private static int started;
	private static int stopped;

	public static boolean isApplicationVisible() {
		return started > stopped;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		++started;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		++stopped;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
