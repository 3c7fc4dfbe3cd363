package com.misanor.smartaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StandTest {
	/**
	 * A point the tests treat as inside the first stand; 0.002 to 0.0025 degrees of latitude
	 * further north is roughly 220 to 280 m, and 0.01 degrees about 1.1 km, which is used to be
	 * outside every stand.
	 */
	static final double LAT = 39.1046, LNG = 26.5553;

	@Rule
	public Host host = new Host(true);

	/**
	 * Polls for up to 5 s, because the button's text changes only after dispatch has answered.
	 */
	boolean standShows(String text) {
		return host.run(() -> MercedesMain.stand.getText().toString().equals(text), 5000);
	}

	@Test
	public void fixIsReportedOnThePositionsPortNoSoonerThanItsWaitAllows() {
		host.login("12", "1234");
		// Zeroing lastsend lets the first fix be reported at once; the second fix, sent straight
		// after, must still be unreported a second later, so the server keeps the first latitude.
		MercedesMain.lastsend = 0;
		host.fix(LAT, LNG, 0);
		assertTrue(host.run(() -> host.servers.position("12") != null, 5000));
		StandIns.Position at = host.servers.position("12");
		assertEquals(LAT, at.lat, 1e-9);
		assertEquals(LNG, at.lng, 1e-9);
		assertEquals("0", at.speed);
		assertEquals("0", at.inUse);
		host.fix(LAT + 0.002, LNG, 0);
		host.run(() -> false, 1000);
		assertEquals(LAT, host.servers.position("12").lat, 1e-9);
	}

	@Test
	public void standButtonAsksForAPlaceOnlyStandingStillWithAFix() {
		host.login("12", "1234");
		MercedesMain.stand.performClick();
		assertEquals("Παρακαλώ δοκιμάστε σε λίγο.Προσπάθεια σύνδεσης με το GPS.\n", Host.toast());
		// Speed 3 counts as moving, so the click is refused with the failure sound.
		host.fix(LAT, LNG, 3);
		MercedesMain.stand.performClick();
		assertEquals("Αδυναμία δήλωσης πιάτσας.Βρίσκεστε εν κινήση\n", Host.toast());
		assertEquals(R.raw.apotyxia, Host.sound());

		// About 1.1 km north, dispatch finds no stand around the fix, so the app warns and plays
		// the out-of-stand sound.
		host.fix(LAT + 0.01, LNG, 0);
		MercedesMain.stand.performClick();
		assertTrue(host.run(() -> "ΠΡΟΣΟΧΗ.Δεν είστε σε όρια πιάτσας\n".equals(Host.toast()), 5000));
		assertEquals(R.raw.ektospiatsas, Host.sound());
		// After five seconds of main-looper time the button must be enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(MercedesMain.stand.isEnabled());

		host.fix(LAT, LNG, 0);
		MercedesMain.stand.performClick();
		assertTrue(standShows("1\nΣαπφούς"));
		assertEquals(R.raw.oriapiatsas, Host.sound());
	}

	@Test
	public void penaltyReasonIsShownByTheButtonAndTheSetStandScreen() {
		// Driver 77 carries a penalty in the seeded data, so dispatch refuses a place and sends
		// the reason.
		host.login("77", "7777");
		host.fix(LAT, LNG, 0);
		MercedesMain.stand.performClick();
		// The toast has one more ': ' before the reason than the SetStand screen shows.
		assertTrue(host.run(() -> "ΠΡΟΣΟΧΗ.Είστε τιμωρημένος.\n Αιτιολογία: : Άρνηση κλήσης\n".equals(Host.toast()), 5000));
		Activity screen = host.menu(8);
		assertTrue(host.run(() -> Host.texts(screen.getWindow().getDecorView())
				.startsWith("ΠΡΟΣΟΧΗ.Είστε τιμωρημένος.\n Αιτιολογία: Άρνηση κλήσης\n"), 5000));
	}

	@Test
	public void setStandScreenShowsThePlaceAndHandsItToTheStandButton() {
		MercedesMain main = (MercedesMain) host.login("12", "1234");
		host.fix(LAT + 0.01, LNG, 0);
		Activity outside = host.menu(8);
		// Menu item 8 opens SetStand; 0.01 degrees north of the stand it reports being outside.
		assertTrue(outside instanceof SetStand);
		assertTrue(host.run(() -> Host.texts(outside.getWindow().getDecorView()).startsWith("ΠΡΟΣΟΧΗ.Δεν είστε σε όρια πιάτσας\n"), 5000));
		host.click(outside, "Επιστροφή");
		host.fix(LAT, LNG, 0);
		Activity inside = host.menu(8);
		assertTrue(host.run(() -> Host.texts(inside.getWindow().getDecorView()).startsWith("Σαπφούς\n1\n"), 5000));
		// Opening SetStand inside the stand also sets the main screen's stand button.
		assertTrue(standShows("1\nΣαπφούς"));
		host.click(inside, "Επιστροφή");
		assertSame(main, host.top());
	}

	@Test
	public void queueChangesArePushedToTheStandsTaxisAndLeavingTheStandIsReported() throws Exception {
		// Taxi 13 joins the stand first, so taxi 12 later gets place 2.
		Host.send(StandIns.DISPATCH, "18,13," + Host.pos(LAT, LNG));
		host.login("12", "1234");
		host.fix(LAT, LNG, 0);
		MercedesMain.stand.performClick();
		// Joining pushes a queue change to the stand's taxis, after which the app is expected to
		// ask for its place with request 21.
		assertTrue(host.run(() -> host.servers.request("12", "21") != null, 5000));
		assertTrue(standShows("2\nΣαπφούς"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Taxi 13 leaving with request 29 moves taxi 12 up to place 1.
		Host.send(StandIns.DISPATCH, "29,13," + Host.pos(LAT, LNG));
		assertTrue(standShows("1\nΣαπφούς"));

		host.fix(LAT, LNG, 0);
		// The same fix, then one about 280 m north: the app reports leaving with request 29, and
		// request 21 then finds taxi 12 in no queue.
		host.fix(LAT + 0.0025, LNG, 0);
		assertTrue(host.run(() -> host.servers.request("12", "29") != null && Host.sound() == R.raw.apoxorisiapopiatsa, 5000));
		assertEquals("[]", Host.send(StandIns.DISPATCH, "21,12"));
	}

	@Test
	public void standsTableAndStandsScreenShowEachStandsQueue() throws Exception {
		// Taxis 13 and 14 join the first stand, giving it a total of 2 with 13 at its head.
		for (String taxi : new String[] { "13", "14" }) {
			Host.send(StandIns.DISPATCH, "18," + taxi + "," + Host.pos(LAT, LNG));
		}
		MercedesMain main = (MercedesMain) host.login("12", "1234");
		host.click(main, "Ανανέωση");
		assertTrue(host.run(() -> MercedesMain.table1.getChildCount() == 4, 5000));
		assertEquals("Πιάτσα\nΣυν.\nΣειρά\nΣαπφούς\n2\n13\nΛιμάνι\n0\n-\nΝοσοκομείο\n0\n-\n", Host.texts(MercedesMain.table1));
		// The stand with taxis is named in black, the empty one in red.
		assertEquals(Color.BLACK, nameColour(MercedesMain.table1, 1));
		assertEquals(Color.RED, nameColour(MercedesMain.table1, 2));

		host.click(main, "Πιάτσες");
		host.await(GetStands.class, 5000);
		assertTrue(host.run(() -> GetStands.table.getChildCount() == 4, 5000));
		// This screen adds the joins of the last two hours and a wait, 60 for the stand with taxis
		// and 120 for the empty ones.
		assertEquals("Πιάτσα\nΣύνολο\nΣειρά\nΣε 2 Ώρες\nΑναμονή\nΣαπφούς\n2\n13\n2\n60 Λ\nΛιμάνι\n0\n-\n0\n120 Λ\n"
				+ "Νοσοκομείο\n0\n-\n0\n120 Λ\n", Host.texts(GetStands.table));
		assertEquals(Color.BLACK, nameColour(GetStands.table, 1));
		assertEquals(Color.RED, nameColour(GetStands.table, 2));
		host.click(host.top(), "Επιστροφή");
		assertSame(main, host.await(MercedesMain.class, 5000));
		host.click(main, "Σειρές");
		assertNotNull(host.await(GetStands.class, 5000));
	}

	/**
	 * The text colour of a row's first cell, which holds the stand's name.
	 */
	static int nameColour(TableLayout table, int row) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(0)).getCurrentTextColor();
	}
}
