/*
 * Robolectric tests of the call flow, driven through Host against the StandIns servers. A
 * published NewCall opens quest, and the tests check the screen texts, the sound played and the
 * comma-separated requests the servers report for a taxi and request code. They wait with host.run
 * because the app answers on other threads.
 */
package com.misanor.smartaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * The rule gives each test a fresh app process and starts the StandIns servers before it and
	 * closes them after it.
	 */
	@Rule
	public Host host = new Host(true);

	/**
	 * Publishes "NewCall=" plus the id for taxi 12 through StandIns and waits up to 5000 ms for
	 * quest to come on top; otherwise returns null.
	 */
	quest offer(String id) throws Exception {
		StandIns.publish("12", "NewCall=" + id);
		return host.await(quest.class, 5000);
	}

	@Test
	public void offerShowsTheCallSoundingAndRejectSends45() throws Exception {
		host.login("12", "1234");
		quest offer = offer("501");
		assertEquals("Κέντρο\nΕρμού 12\nΚέντρο\nΑεροδρόμιο\nΜε αποσκευές\nΑποδοχή\nΑπόρριψη\n",
				Host.texts(offer.findViewById(android.R.id.content)));
		assertEquals(R.raw.newrrt, Host.sound());
		// Showing the offer has already sent a 16 request ending in true for call 501, before any
		// button is pressed.
		assertEquals("16,12,501,true", host.servers.request("12", "16"));
		host.click(offer, "Απόρριψη");
		assertTrue(host.run(() -> "45,12,501".equals(host.servers.request("12", "45")), 5000));
		assertTrue(host.top() instanceof MercedesMain);
		// Rejecting must release the offer sound, which quest's stopSound shows by leaving a null
		// player.
		assertNull(MercedesMain.mMediaPlayer);
	}

	@Test
	public void acceptedCallIsRoutedOnTheMapAndRunsToTheEndOfTheTrip() throws Exception {
		MercedesMain main = (MercedesMain) host.login("12", "1234");
		host.fix(39.1046, 26.5553, 0);
		host.click(offer("502"), "Αποδοχή");
		assertTrue(host.run(() -> MercedesMain.Customer_Data.getVisibility() == View.VISIBLE, 5000));
		assertEquals("20,12,502", host.servers.request("12", "20"));
		assertEquals("Ελύτη 5 Λιμάνι", MercedesMain.Customer_Data.getText().toString());
		assertEquals("Πέτρος Κ. Νοσοκομείο Αναπηρικό αμαξίδιο", MercedesMain.Customer_Data_Com.getText().toString());
		assertEquals("Mισθωμένο", MercedesMain.online.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_onboard).getVisibility());
		Cursor saved = new DatabaseHelper2(main).fetchAllCalls();
		String messages = "";
		while (saved.moveToNext()) {
			messages += saved.getString(1) + "\n";
		}
		assertTrue(messages.contains("Πέτρος Κ.  Ελύτη 5 Λιμάνι Νοσοκομείο Αναπηρικό αμαξίδιο\n"));
		// Two overlays are expected: the customer marker first, then the route, checked as a
		// two-point polyline.
		assertTrue(host.run(() -> MercedesMain.map.getOverlays().size() == 2, 5000));
		Marker customer = (Marker) MercedesMain.map.getOverlays().get(0);
		assertEquals(39.109, customer.getPosition().getLatitude(), 1e-9);
		assertEquals(2, ((Polyline) MercedesMain.map.getOverlays().get(1)).getActualPoints().size());
		// The popUp saying that taxi 12 got the call is awaited and dismissed, so the main screen
		// is back on top.
		assertTrue(host.run(() -> popUp.final_message.equals("ΤΗΝ ΚΛΗΣΗ ΕΛΑΒΕ ΤΟ 12"), 5000));
		host.run(() -> host.top() instanceof popUp, 5000);
		host.click(host.top(), "OK");

		Spinner destination = main.findViewById(R.id.destination);
		assertNull(host.servers.request("12", "32"));
		destination.setSelection(2);
		assertTrue(host.run(() -> "32,12,Αεροδρόμιο".equals(host.servers.request("12", "32")), 5000));

		host.click(main, "Επιβίβαση");
		assertTrue(host.run(() -> host.servers.request("12", "35") != null, 5000));
		// The boarding request carries the call id and two numbers; the test checks only that they
		// are digits.
		assertTrue(host.servers.request("12", "35").matches("35,12,502,\\d+,\\d+"));
		assertEquals(View.GONE, main.findViewById(R.id.layout_onboard).getVisibility());
		assertEquals(0, MercedesMain.map.getOverlays().size());

		// Tapping the hired label ends the trip: a 38 request for call 502 and a 33 request are
		// sent, the label turns free and the free sound plays.
		host.click(main, "Mισθωμένο");
		assertTrue(host.run(() -> host.servers.request("12", "38") != null && host.servers.request("12", "33") != null, 5000));
		assertTrue(host.servers.request("12", "38").endsWith(",502"));
		assertEquals("Ελεύθερο", MercedesMain.online.getText().toString());
		assertEquals(R.raw.eleythero, Host.sound());
	}

	@Test
	public void readyTogglesHiredAndFreeWithTheInUseFlag() throws Exception {
		MercedesMain main = (MercedesMain) host.login("12", "1234");
		host.fix(39.1046, 26.5553, 0);
		host.click(main, "Ελεύθερο");
		assertEquals(R.raw.misthomeno, Host.sound());
		// Going hired without a call sends 41 and a position with inUse "1"; the button is
		// disabled at first and enabled again within six seconds.
		assertTrue(host.run(() -> host.servers.request("12", "41") != null && host.servers.position("12") != null, 5000));
		assertEquals("1", host.servers.position("12").inUse);
		assertFalse(MercedesMain.online.isEnabled());
		assertTrue(host.run(() -> MercedesMain.online.isEnabled(), 6000));
		host.click(main, "Mισθωμένο");
		assertTrue(host.run(() -> host.servers.request("12", "33") != null && "0".equals(host.servers.position("12").inUse), 5000));
		assertNull(host.servers.request("12", "38"));
	}

	@Test
	public void alarmIsSetAndOnlyOtherTaxisAlarmsAreShown() throws Exception {
		MercedesMain main = (MercedesMain) host.login("12", "1234");
		host.click(main, "Alarm");
		assertTrue(host.run(() -> "Alarm set".equals(Host.toast()), 5000));
		host.run(() -> false, 1000);
		assertTrue(host.top() instanceof MercedesMain);
		// A 17 request from taxi 13 with an encoded position goes straight to the dispatch port,
		// as another taxi's app sends it, and this app shows it in popUp.
		Host.send(StandIns.DISPATCH, "17,13," + Host.pos(39.1, 26.5));
		assertTrue(host.await(popUp.class, 5000) != null);
		assertEquals("ΤΟ ΤΑΞΙ 13 ΕΧΕΙ ALARM ! !", popUp.final_message);
	}
}
