/*
 * Starts single screens directly under Robolectric through a Host rule built with false, without
 * logging in. Each test checks one screen: the grid menu's result, the saved routing choice, the
 * saved-messages list, and the popup's timed close. Where a screen depends on MercedesMain or
 * popUp static fields, the test sets them before starting it.
 */
package com.misanor.smartaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public Host host = new Host(false);

	@Test
	public void menuEntryReturnsItsCode() {
		GridMenu menu = host.start(GridMenu.class);
		GridView grid = menu.findViewById(R.id.menu_grid);
		assertEquals("Δήλωση Πιάτσας", grid.getAdapter().getItem(8));
		// The position clicked is returned as the string "result" with RESULT_OK, and the menu
		// finishes. Item 8 therefore returns "8".
		grid.performItemClick(null, 8, 8);
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertEquals("8", shadowOf(menu).getResultIntent().getStringExtra("result"));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void routingAppChoiceIsSavedAndShownChosen() {
		// The first option starts checked. Choosing the other stores it in the static Routing_App
		// and closes the screen, and a fresh setup screen then shows it checked.
		setup first = host.start(setup.class);
		assertTrue(((RadioButton) Host.button(first.getWindow().getDecorView(), "Google")).isChecked());
		host.click(first, "Sygic");
		assertEquals("Sygic", MercedesMain.Routing_App);
		assertTrue(first.isFinishing());
		setup again = host.start(setup.class);
		assertTrue(((RadioButton) Host.button(again.getWindow().getDecorView(), "Sygic")).isChecked());
		assertFalse(((RadioButton) Host.button(again.getWindow().getDecorView(), "Google")).isChecked());
	}

	@Test
	public void savedMessagesAreListedNewestFirstAndMarkedRead() throws Exception {
		// The context must be set before inc_messages, which raises the unread count that opening
		// the list must reset to "0".
		MercedesMain.context = host.app;
		MercedesMain.inc_messages();
		SQLiteDatabase db = new DatabaseHelper2(host.app).getWritableDatabase();
		for (String text : new String[] { "Πρώτο", "Δεύτερο" }) {
			ContentValues row = new ContentValues();
			row.put("notification", text);
			row.put("date", "17/12/2026");
			// The times come from the text length, so "Πρώτο" (5) gives 10:05 and "Δεύτερο" (7)
			// gives 10:07. Both rows share a date, so the later time is listed first.
			row.put("time", "10:0" + text.length());
			db.insert("notifs", null, row);
		}
		Notifications list = host.start(Notifications.class);
		host.run(() -> false, 200);
		assertEquals("Δεύτερο\n17/12/2026\n10:07\nΠρώτο\n17/12/2026\n10:05\n", Host.texts(list.findViewById(R.id.notifications_list)));
		assertEquals("0", new String(Files.readAllBytes(new File(host.app.getFilesDir(), "Message_Counts.txt").toPath())));
	}

	@Test
	public void popUpShowsTheMessageAndClosesAfterItsTime() {
		// These statics are read when the popup starts. After 7.9 s it is still open, and after
		// 8.1 s it has finished, matching timerss in milliseconds.
		popUp.final_message = "Καλή βάρδια";
		popUp.timerss = 8000;
		popUp shown = host.start(popUp.class);
		assertEquals("Καλή βάρδια\nOK\n", Host.texts(shown.findViewById(android.R.id.content)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
		assertFalse(shown.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shown.isFinishing());
	}
}
