package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: the app from its launcher activity under Robolectric, against the servers
 * on this machine. It logs in with -Dtaxi and -Dpassword, prints the texts of each screen, toast and
 * dialog, and gets a GPS fix at -Dlat, -Dlng, with six satellites in it, each second for -Dseconds.
 * See README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	private String shown = "";

	@Test
	public void run() throws Exception {
		Host host = new Host(false);
		host.before();
		host.onTop = this::print;
		double lat = Double.parseDouble(System.getProperty("lat", "39.1046"));
		double lng = Double.parseDouble(System.getProperty("lng", "26.5553"));
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
		host.login(System.getProperty("taxi", "12"), System.getProperty("password", "1234"));
		Toast toast = null;
		AlertDialog dialog = null;
		while (System.currentTimeMillis() < end && host.top() != null) {
			host.fix(lat, lng, 0);
			if (host.top() instanceof MercedesMain) {
				host.satellites(host.top(), 8, 6);
			}
			host.run(() -> false, 1000);
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("== Toast ==\n" + Host.toast());
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("== Dialog ==\n" + org.robolectric.Shadows.shadowOf(dialog).getMessage());
			}
			if (host.top() != null) {
				print(host.top());
			}
		}
		host.after();
	}

	private void print(Activity screen) {
		String texts = "== " + screen.getClass().getSimpleName() + " ==\n" + Host.texts(screen.getWindow().getDecorView());
		if (!texts.equals(shown)) {
			System.out.println(texts);
			shown = texts;
		}
	}
}
