/*
 * The static final_message and timerss are read only in onCreate, so they must be set before the
 * screen starts; later changes don't affect a popup already shown.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * Shows final_message and closes itself after timerss milliseconds; OK closes it sooner.
 */
public class popUp extends Activity {
	public static String final_message = "";
	public static int timerss = 8000;
	private final Handler closer = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		((TextView) findViewById(R.id.popup_message)).setText(final_message);
		closer.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, timerss);
	}

	public void ok(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending close keeps finish from being called on an already destroyed
		// screen.
		closer.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
