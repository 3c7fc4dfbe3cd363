/*
 * Checks push delivery from the StandIns server through the service to the main screen after
 * logging in as taxi 12. StandIns.publish sends text on a channel, and the tests wait on popUp, on
 * the connection button's background, on the files and lists where messages are kept, and on
 * requests the servers record. Every publish is made only after myService.connected is true.
 */
package com.misanor.smartaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public Host host = new Host(true);

	boolean shows(String message) {
		return host.await(popUp.class, 5000) != null && popUp.final_message.equals(message);
	}

	@Test
	public void pushReachesTheMainScreenAndTheConnectionButtonFollowsThePushServer() throws Exception {
		MercedesMain main = (MercedesMain) host.login("12", "1234");
		View connection = main.findViewById(R.id.connection);
		assertTrue(host.run(() -> MercedesMain.myService.connected, 5000));
		StandIns.publish("12", "Καλημέρα");
		assertTrue(shows("Καλημέρα"));
		host.click(host.top(), "OK");

		// After the servers close, the button must turn red. Over the next 6 s, every main-looper
		// turn must take under 1 s, so reconnect attempts never block the UI. The servers are then
		// restarted from the CSV, the button must turn green within 15 s, and a message on channel
		// bmd must get through.
		host.servers.close();
		assertTrue(host.run(() -> shadowOf(connection.getBackground()).getCreatedFromResId() == R.drawable.roundedbuttonred, 5000));
		long longestTurn = 0;
		for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			long start = System.currentTimeMillis();
			host.run(() -> true, 0);
			longestTurn = Math.max(longestTurn, System.currentTimeMillis() - start);
		}
		assertTrue(longestTurn < 1000);
		host.servers = StandIns.start("stubs/servers/standins/standins.csv");
		assertTrue(host.run(() -> shadowOf(connection.getBackground()).getCreatedFromResId() == R.drawable.roundedbuttongreen, 15000));
		StandIns.publish("bmd", "Κίνηση στο λιμάνι");
		assertTrue(shows("Κίνηση στο λιμάνι"));
	}

	@Test
	public void pushedMessagesAreSavedCountedShownOrActedOn() throws Exception {
		MercedesMain main = (MercedesMain) host.login("12", "1234");
		assertTrue(host.run(() -> MercedesMain.myService.connected, 5000));
		StandIns.publish("12", "Καλημέρα");
		assertTrue(shows("Καλημέρα"));
		// A plain message shows for 8000 ms and writes 1 to the message count file.
		assertEquals(8000, popUp.timerss);
		assertEquals("1", new String(Files.readAllBytes(new File(main.getFilesDir(), "Message_Counts.txt").toPath())));
		host.click(host.top(), "OK");
		// The MessageAge prefix is stripped from the popup text and raises its time to 18000000
		// ms, which is 5 hours. The list keeps the full text, newest first.
		StandIns.publish("12", "MessageAgeΠρόσεχε τον δρόμο");
		assertTrue(shows("Πρόσεχε τον δρόμο"));
		assertEquals(18000000, popUp.timerss);
		host.click(host.top(), "OK");
		host.click(main, "Μηνύματα");
		Notifications list = host.await(Notifications.class, 5000);
		host.run(() -> false, 300);
		assertTrue(Host.texts(list.findViewById(R.id.notifications_list)).matches("(?s)MessageAgeΠρόσεχε τον δρόμο\n.*Καλημέρα\n.*"));
		list.finish();

		// Command pushes are acted on rather than shown. The upgrade command opens the store page
		// for the app's own package, and GoToCall503 records "36,12,503" and marks the taxi as
		// hired. KillMeNow logs out as Back does.
		host.external.clear();
		StandIns.publish("12", "NewUpgradeFromPlayStore");
		assertTrue(host.run(() -> !host.external.isEmpty(), 5000));
		assertEquals("market://details?id=com.misanor.smartaxi.driver", host.external.get(0).getDataString());
		StandIns.publish("12", "GoToCall503");
		assertTrue(host.run(() -> "36,12,503".equals(host.servers.request("12", "36")), 5000));
		assertEquals("Mισθωμένο", MercedesMain.online.getText().toString());
		StandIns.publish("12", "KillMeNow");
		assertTrue(host.run(() -> ShadowProcess.wasKilled(Process.myPid()) && host.servers.request("12", "24") != null, 5000));
		assertTrue(host.servers.request("12", "24").startsWith("24,12,Νίκος Παπαδόπουλος,"));
		assertFalse(MercedesMain.myService.running);
	}
}
