/*
 * Exercises the main screen after a login as taxi 12 with password 1234, run under Robolectric
 * through the Host rule. Other taxis' positions and call accepts are queued on the StandIns ports
 * before login. The tests then trigger menu entries, broadcasts, GPS fixes, satellites, pushes and
 * button clicks, and check views, static fields of MercedesMain, the intents recorded in
 * host.external and the requests the servers saw. host.run(condition, ms) is used both to wait for
 * a condition and, with a condition that is never true, simply to let queued work run for a fixed
 * time.
 */
package com.misanor.smartaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Reference position near which the fixes and the other taxis are placed.
	 */
	static final double LAT = 39.1046, LNG = 26.5553;

	@Rule
	public Host host = new Host(true);

	/**
	 * The cast fails with ClassCastException if the login did not end on the main screen.
	 */
	MercedesMain main() {
		return (MercedesMain) host.login("12", "1234");
	}

	String opened() {
		// Data string of the most recently recorded external intent. It throws when none was
		// recorded, because the index would be -1.
		return host.external.get(host.external.size() - 1).getDataString();
	}

	@Test
	public void nearbyTaxisAreMarkedWithTheirNumberFullOrFree() throws Exception {
		// The two position lines differ only in the middle one of their three trailing flags. Taxi
		// 13, flagged 1, is the one placed north of LAT.
		Host.send(StandIns.POSITIONS, "13," + Host.pos(LAT + 0.001, LNG) + ",0,1,0");
		Host.send(StandIns.POSITIONS, "14," + Host.pos(LAT - 0.001, LNG) + ",0,0,0");
		main();
		// Menu entry 1 shows nearby taxis. The wait for exactly two overlays allows up to 5 s.
		host.menu(1);
		assertTrue(host.run(() -> MercedesMain.map.getOverlays().size() == 2, 5000));
		for (Overlay overlay : MercedesMain.map.getOverlays()) {
			Marker taxi = (Marker) overlay;
			// The taxi north of LAT is the one flagged full, so it must show the first colour at
			// pixel (32, 4) and the other taxi the second.
			boolean full = taxi.getPosition().getLatitude() > LAT;
			assertEquals(full ? 0xFFB71C1C : 0xFF1B5E20, ((BitmapDrawable) taxi.getIcon()).getBitmap().getPixel(32, 4));
		}
	}

	@Test
	public void lastCallsAndTaxisOnlineAreShown() throws Exception {
		Host.send(StandIns.POSITIONS, "13," + Host.pos(LAT, LNG) + ",0,0,0");
		Host.send(StandIns.POSITIONS, "14," + Host.pos(LAT, LNG) + ",0,0,0");
		// Three accepts come from two distinct taxis. The online counter must therefore read 2,
		// while the last-calls panel lists three entries.
		for (String accept : new String[] { "20,13,501", "20,14,502", "20,13,503" }) {
			Host.send(StandIns.DISPATCH, accept);
		}
		MercedesMain main = main();
		View lastCalls = (View) main.findViewById(R.id.LastCall1Taxi).getParent();
		assertTrue(host.run(() -> main.onlineTaxis.getText().toString().equals("Online:2"), 5000));
		assertEquals("Χάλικας / 13\nΣοφία Μ.\nΛιμάνι / 14\nΠέτρος Κ.\nΚέντρο / 13\nΑννα Π.\n", Host.texts(lastCalls));
	}

	@Test
	public void batteryShowsItsPercentAndTheIconOfItsLevelAndCharging() {
		MercedesMain main = main();
		// Each row holds a level, a status and the expected icon. Level 45 while discharging maps
		// to the _060 icon, so levels are bucketed. A full battery at 100 uses a charging icon,
		// and 3 while charging uses _000.
		int[][] cases = { { 45, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.battery_discharging_060 },
				{ 100, BatteryManager.BATTERY_STATUS_FULL, R.drawable.battery_charging_100 },
				{ 3, BatteryManager.BATTERY_STATUS_CHARGING, R.drawable.battery_charging_000 } };
		for (int[] battery : cases) {
			host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, battery[0])
					.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, battery[1]));
			// The condition is never true, so this only lets the broadcast receiver run for 100 ms
			// before the views are read.
			host.run(() -> false, 100);
			assertEquals(battery[0] + "%", main.batttext.getText().toString());
			assertEquals(battery[2], shadowOf(main.battery.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void satellitesInTheFixAreCountedAndMockLocationsAreRefused() {
		// Setting this before login makes the main screen raise the mock-location alert as it
		// opens.
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		MercedesMain main = main();
		assertEquals("Το Mock Location είναι ενεργοποιημένο.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		host.satellites(main, 9, 6);
		// With 9 satellites seen and 6 used, the screen shows 6, the count in the fix.
		assertEquals("6", main.gpstext.getText().toString());
	}

	@Test
	public void gpsTurnedOffIsReportedAndItsAlertLogsOut() {
		MercedesMain main = main();
		shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Turning the GPS provider off must bring both the alert and a code 53 request for taxi 12
		// within 15 s.
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null && host.servers.request("12", "53") != null, 15000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(" Το GPS είναι απενεργοποιημένο.", shadowOf(alert).getMessage());
		// The negative button of this alert is the one that logs out. It kills the process and
		// records a code 24 request for taxi 12.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(host.run(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
		assertTrue(host.servers.request("12", "24").startsWith("24,12,"));
	}

	/** Connections to that port that the server has closed and this process still holds open. */
	static long held(int port) {
		// Counts across both IPv4 and IPv6 tables. In each line, field 2 is the local address with
		// a hex port and field 3 is the state code. The port is matched as four uppercase hex
		// digits, so 8888 becomes ":22B8". Header lines never match, because their field 2 is a
		// column name. A missing table fails the test with UncheckedIOException.
		long n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			try {
				for (String line : Files.readAllLines(Paths.get(table))) {
					String[] f = line.trim().split("\\s+");
					n += f[2].endsWith(String.format(":%04X", port)) && f[3].equals("08") ? 1 : 0;
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return n;
	}

	@Test
	public void tenReportsWithoutSatellitesOrServerAnswersOpenTheWarning() {
		// Ten fixes without satellites are sent first, and each must get its answer. No closed
		// connection may still be held before PositionTimer runs by hand. The first warning is
		// about GPS. After satellites are set and the servers closed, ten more reports produce the
		// server warning instead.
		MercedesMain main = main();
		report(10);
		assertTrue(host.run(() -> MercedesMain.udp_response >= 10, 5000));
		assertTrue(host.run(() -> held(StandIns.POSITIONS) == 0, 2000));
		main.PositionTimer();
		assertTrue(host.await(popUp.class, 5000) != null);
		assertEquals("ΠΡΟΣΟΧΗ ΠΡΟΒΛΗΜΑ ΕΠΙΚΟΙΝΩΝΙΑΣ ΜΕ ΤΟ GPS", popUp.final_message);
		host.click(host.top(), "OK");
		host.satellites(main, 8, 5);
		host.servers.close();
		report(10);
		main.PositionTimer();
		assertTrue(host.await(popUp.class, 5000) != null);
		assertEquals("ΠΡΟΣΟΧΗ ΠΡΟΒΛΗΜΑ ΕΠΙΚΟΙΝΩΝΙΑΣ ΜΕ ΤΟΝ SERVER", popUp.final_message);
	}

	void report(int times) {
		for (int i = 0; i < times; i++) {
			// lastsend is cleared before every fix so each one is sent. The wait result is
			// ignored, so report returns after at most 5 s even if fewer sends happened.
			MercedesMain.lastsend = 0;
			host.fix(LAT + i * 0.0001, LNG, 0);
		}
		host.run(() -> MercedesMain.udp_send >= times, 5000);
	}

	@Test
	public void menuEntriesDoTheirJobs() {
		MercedesMain main = main();
		WebView web = main.findViewById(R.id.webView1);
		// Each row pairs a menu index with the URL the web view must load. Closing must hide the
		// view again and leave the map without overlays.
		String[][] pages = { { "0", "https://www.mjt-airport.gr/el#flightsandmore/type=arrival" },
				{ "3", "http://127.0.0.1:8888/androidmass_smartaxi/SelectCalls.php?taxi=12" },
				{ "6", "http://www.vrisko.gr/efimeries-farmakeion" }, { "7", "http://127.0.0.1:8888/mytilene/index.html" },
				{ "9", "http://static.smartaxi.example/smartaxi.html" } };
		for (String[] page : pages) {
			host.menu(Integer.parseInt(page[0]));
			assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
			assertEquals(View.VISIBLE, web.getVisibility());
			host.click(main, "Κλείσιμο");
			assertEquals(View.GONE, web.getVisibility());
			assertEquals(0, MercedesMain.map.getOverlays().size());
		}
		// Entry 5 toggles map colour inversion, so two presses return it to false.
		host.menu(5);
		assertTrue(main.invert_map_colors);
		host.menu(5);
		assertFalse(main.invert_map_colors);

		// Sending with an empty text keeps the screen open. With text, a "40,12,<text>" request is
		// recorded, the screen closes back to main and a confirmation is toasted.
		Activity send = host.menu(2);
		host.click(send, "Αποστολή");
		assertFalse(send.isFinishing());
		((EditText) send.findViewById(R.id.message_text)).setText("Καθυστερώ 5 λεπτά");
		host.click(send, "Αποστολή");
		assertTrue(host.run(() -> host.top() == main, 5000));
		assertEquals("40,12,Καθυστερώ 5 λεπτά", host.servers.request("12", "40"));
		assertEquals("Το μήνυμα στάλθηκε", Host.toast());

		// Entries 4 and 10 each open either setup or Notifications. The loop waits for main to be
		// on top again before the next entry.
		for (int entry : new int[] { 4, 10 }) {
			Activity screen = host.menu(entry);
			assertTrue(screen instanceof setup || screen instanceof Notifications);
			screen.finish();
			host.run(() -> host.top() == main, 5000);
		}
		host.click(main, "Μηνύματα");
		assertTrue(host.top() instanceof Notifications);
	}

	@Test
	public void navigationOpensTheChosenAppAtTheCallOrAtTheTaxi() throws Exception {
		MercedesMain main = main();
		// With no call, navigation gets an empty target. After call 501 is pushed and rejected,
		// the target is the call's coordinates at five decimals.
		host.fix(LAT, LNG, 0);
		host.click(main, "Πλοήγηση");
		assertEquals("google.navigation:q=", opened());
		StandIns.publish("12", "NewCall=501");
		host.click(host.await(quest.class, 5000), "Απόρριψη");
		host.click(main, "Πλοήγηση");
		assertEquals("google.navigation:q=39.10650,26.55700", opened());
		// Choosing the other routing app in setup switches to a URI with longitude first. The
		// panic button sends the taxi's own fix, longitude first, with the space encoded as %20.
		host.click(host.menu(4), "Sygic");
		host.click(main, "Χάρτης");
		assertEquals("http://com.sygic.aura/coordinate|26.55700|39.10650|drive", opened());
		host.click(main, "Don't Panic");
		assertEquals("dp://?p=26.5553%2039.1046", opened());

		// Before a launcher activity exists for the package, the button only toasts. Once the
		// package manager has one, the click launches that package.
		host.click(main, "Zello");
		assertEquals("Προσοχή το Zello δεν είναι εγκατεστημένο.\n", Host.toast());
		ComponentName zello = new ComponentName("com.loudtalks", "com.loudtalks.Main");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(zello);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(zello, launcher);
		host.click(main, "Zello");
		assertEquals("com.loudtalks", host.external.get(host.external.size() - 1).getComponent().getPackageName());
	}

	@Test
	public void mapFollowsTheTaxiUntilDraggedAndTurnsNorthOnRequest() {
		MercedesMain main = main();
		// The fix carries bearing 90. A drag stops following, which clears refreshmapall and hides
		// the car. Centre restores following and turns the map to 270, that is 360 − 90, and after
		// 1.5 s the centre is back on LAT within 1e-4.
		host.fix(LAT, LNG, 0);
		MercedesMain.LastLocation.setBearing(90);
		MercedesMain.map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0));
		assertFalse(MercedesMain.refreshmapall);
		assertEquals(View.INVISIBLE, MercedesMain.car.getVisibility());
		host.click(main, "Κέντρο");
		assertTrue(MercedesMain.refreshmapall);
		assertEquals(View.VISIBLE, MercedesMain.car.getVisibility());
		assertEquals(270, MercedesMain.map.getMapOrientation(), 0.01);
		host.run(() -> false, 1500);
		IGeoPoint centre = MercedesMain.map.getMapCenter();
		assertEquals(LAT, centre.getLatitude(), 1e-4);
		host.click(main, "Βορράς");
		assertEquals(0, MercedesMain.map.getMapOrientation(), 0.01);
	}

	@Test
	public void backAsksBeforeEndingAndYesLogsOut() {
		MercedesMain main = main();
		// Back asks first. The negative button only dismisses. The positive button kills the
		// process, records a code 24 request that begins with the taxi and the driver's name,
		// stops the service and releases the wake lock.
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Να τερματιστεί η εφαρμογή ?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(host.run(() -> !ask.isShowing(), 5000));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.run(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
		assertTrue(host.servers.request("12", "24").startsWith("24,12,Νίκος Παπαδόπουλος,"));
		assertFalse(MercedesMain.myService.running);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
