/*
 * Starts the splash screen under Robolectric through a Host rule built with false, whose deny set
 * decides which permission requests are refused. The tests check the version text, the install id
 * kept in MercedesMain.imei, and the order of location permission requests. When a request is
 * refused, an explanation dialog appears and splash stays on top, instead of moving on to Login.
 */
package com.misanor.smartaxi.driver;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Rule
	public Host host = new Host(false);

	@Test
	public void showsVersionKeepsInstallIdAndOpensLoginOnceLocationIsGranted() {
		// Fine location is requested first. Once Login is reached, background location is the last
		// request. A second start keeps the same 36-character id.
		splash first = host.start(splash.class);
		assertTrue(Host.texts(first.getWindow().getDecorView()).contains("Version=9.16"));
		String id = MercedesMain.imei;
		assertEquals(36, id.length());
		assertEquals(ACCESS_FINE_LOCATION, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
		assertNotNull(host.await(Login.class, 5000));
		assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);

		host.start(splash.class);
		assertEquals(id, MercedesMain.imei);
		assertNotNull(host.await(Login.class, 5000));
	}

	@Test
	public void deniedBackgroundLocationShowsTheExplanation() {
		// With background location denied and the rationale flag set, the first alert is the
		// rationale. Its neutral button leads to a fresh request and then an English explanation
		// without the Greek text, and splash stays on top.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true);
		host.deny.add(ACCESS_BACKGROUND_LOCATION);
		splash screen = host.start(splash.class);
		host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		rationale.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != rationale, 5000);

		assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		CharSequence explanation = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		assertTrue(explanation.toString().startsWith("SmartTaxi Driver collects"));
		assertFalse(explanation.toString().contains("Η εφαρμογή"));
		assertTrue(host.top() instanceof splash);
	}

	@Test
	public void deniedFineLocationShowsTheExplanation() {
		// When fine location is denied, the explanation alert appears straight away and Login
		// never opens.
		host.deny.add(ACCESS_FINE_LOCATION);
		host.start(splash.class);
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("SmartTaxi Driver collects"));
		assertTrue(host.top() instanceof splash);
	}
}
