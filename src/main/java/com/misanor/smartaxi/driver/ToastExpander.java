package com.misanor.smartaxi.driver;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Keeps a toast on screen longer than Toast's own durations by showing it again until the time is
 * up.
 */
public class ToastExpander {

	public static void showFor(final Toast toast, long ms) {
		toast.show();
		new CountDownTimer(ms, 1000) {
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
