/*
 * Drives the driver login screen under Robolectric through a Host rule built with true, which
 * supplies the server endpoints and helpers to start activities, click labelled buttons and log
 * in. The tests cover four paths: the on-screen keypad, a good login that stores the driver in
 * shared preferences, a dispatch answer that arrives in two TCP writes, and the two refusals.
 * Static fields of MercedesMain such as taxinow and server_port1 are read or overwritten directly.
 */
package com.misanor.smartaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public Host host = new Host(true);

	@Test
	public void keypadTypesIntoTheFocusedFieldOnlyAndEmptyFieldsSendNothing() {
		Login login = host.start(Login.class);
		EditText taxi = login.findViewById(R.id.login_taxi);
		EditText password = login.findViewById(R.id.login_password);
		taxi.requestFocus();
		// Keys go only to the focused field, and the arrow key removes the character before it. So
		// "1", "-", "2", "←", "3" leaves "1-3" and the password field stays empty.
		for (String key : new String[] { "1", "-", "2", "←", "3" }) {
			host.click(login, key);
		}
		assertEquals("1-3", taxi.getText().toString());
		assertEquals("", password.getText().toString());
		password.requestFocus();
		host.click(login, "7");
		assertEquals("7", password.getText().toString());
		assertEquals("1-3", taxi.getText().toString());

		// With the password empty, the login button must neither open a dialog nor reach the
		// server. A null from request means nothing was recorded for this taxi and password.
		password.setText("");
		host.click(login, "Είσοδος");
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(host.servers.request("1-3", "7"));
	}

	@Test
	public void matchingTaxiAndPasswordOpenTheMainScreenWithTheDriverSaved() {
		// Taxi 12 with password 1234 reaches MercedesMain. The name, phone and taxi saved below
		// come from the server's answer for taxi 12.
		assertTrue(host.login("12", "1234") instanceof MercedesMain);
		SharedPreferences saved = host.app.getSharedPreferences(MercedesMain.PREFS_NAME, 0);
		assertEquals("Νίκος Παπαδόπουλος", saved.getString("name", null));
		assertEquals("6971000012", saved.getString("phone", null));
		assertEquals("12", saved.getString("taxi", null));
		assertEquals("12", MercedesMain.taxinow);
	}

	@Test
	public void answerThatArrivesInTwoPartsIsReadWhole() throws Exception {
		// Port 0 lets the system pick a free port. It is then written to server_port1, so the
		// login talks to this socket.
		try (ServerSocket dispatch = new ServerSocket(0)) {
			MercedesMain.server_port1 = dispatch.getLocalPort();
			new Thread(() -> {
				try (Socket s = dispatch.accept()) {
					// The request is read once before answering. The answer is then cut inside the
					// JSON object with a 300 ms pause, so a reader that stopped after the first
					// chunk would hold incomplete JSON.
					s.getInputStream().read(new byte[100]);
					OutputStream out = s.getOutputStream();
					out.write("[{\"type\":\"7\",\"n\":\"Νίκος\",".getBytes(StandardCharsets.UTF_8));
					out.flush();
					Thread.sleep(300);
					out.write("\"p\":\"6971000012\"}]\n".getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
				}
			}).start();
			assertTrue(host.login("12", "1234") instanceof MercedesMain);
		}
	}

	@Test
	public void wrongPasswordStaysOnLoginAndBarredDriverClosesIt() {
		// A wrong password keeps Login on top and toasts the error text, which ends in a newline.
		assertTrue(host.login("12", "999") instanceof Login);
		assertEquals("Λάθος Ταξί ή Κωδικός\n", Host.toast());

		// Logging in as taxi 66 closes the login screen, leaving no activity on top. The returned
		// activity is ignored.
		host.login("66", "6666");
		assertNull(host.top());
	}
}
