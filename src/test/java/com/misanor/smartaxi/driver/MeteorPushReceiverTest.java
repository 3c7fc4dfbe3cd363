/*
 * Tests MeteorPushReceiver in plain JUnit against a ServerSocket on a free port, which plays the
 * push server. The test reads the receiver's SUBSCRIBE line and writes protocol lines back. The
 * test class itself is the registered DeaconObserver: each callback appends one line to a blocking
 * queue, and the test polls them with 5 s limits, so both the kind and the order of events are
 * checked.
 */
package com.misanor.smartaxi.driver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class MeteorPushReceiverTest implements DeaconObserver {
	/**
	 * A blocking queue lets callbacks made on another thread be taken in order by poll in the test
	 * thread.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	public void onError(DeaconError error) {
		events.add("error " + error.getErrorType());
	}

	public void onPush(DeaconResponse push) {
		events.add("push " + push.getChannel() + " " + push.getPayload());
	}

	public void onDisconnect(DeaconError lastError) {
		events.add("disconnect");
	}

	public void onReconnect() {
		events.add("reconnect");
	}

	public void onStateChanged(boolean running, boolean connected) {
		events.add("state " + running + " " + connected);
	}

	@Test
	public void subscribesAndHandsEachMessageToItsObservers() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			MeteorPushReceiver push = new MeteorPushReceiver("127.0.0.1", server.getLocalPort());
			// Each channel is joined with a number. Both appear in one SUBSCRIBE line in join
			// order, as "12:0 bmd:5".
			push.joinChannel("12", 0);
			push.joinChannel("bmd", 5);
			push.register(this);
			push.start();
			Socket client = server.accept();
			assertEquals("SUBSCRIBE 12:0 bmd:5", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
			assertEquals("state true true", events.poll(5, SECONDS));
			// PING produces no event. In "MSG 7 bmd …", 7 is the message id and bmd the channel,
			// and the rest, spaces included, is the payload.
			client.getOutputStream().write("PING\nMSG 7 bmd ΤΑΞΙ 14 ΣΤΗΝ ΠΙΑΤΣΑ\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("push bmd ΤΑΞΙ 14 ΣΤΗΝ ΠΙΑΤΣΑ", events.poll(5, SECONDS));
			// Stop reports a state of not running and not connected, and closes the socket, so the
			// server side reads end of stream (-1).
			push.stop();
			assertEquals("state false false", events.poll(5, SECONDS));
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	public void silentServerIsTakenAsLostAndCaughtUpOnReconnecting() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			MeteorPushReceiver push = new MeteorPushReceiver("127.0.0.1", server.getLocalPort());
			// The server sends nothing after one message. With a ping timeout of 1, the receiver
			// reports PingTimeout, a disconnect and a running-but-unconnected state, then dials
			// again.
			push.autoReconnect = true;
			push.pingTimeout(1);
			push.joinChannel("12", 0);
			push.register(this);
			push.start();
			Socket first = server.accept();
			OutputStream out = first.getOutputStream();
			out.write("MSG 3 12 GoToCall501\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("state true true", events.poll(5, SECONDS));
			assertEquals("push 12 GoToCall501", events.poll(5, SECONDS));
			assertEquals("error PingTimeout", events.poll(5, SECONDS));
			assertEquals("disconnect", events.poll(5, SECONDS));
			assertEquals("state true false", events.poll(5, SECONDS));
			Socket second = server.accept();
			// The new subscription carries SINCE 3, the id of the last message received on the
			// first connection.
			assertEquals("SUBSCRIBE 12:0 SINCE 3", new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
			assertEquals("state true true", events.poll(5, SECONDS));
			assertEquals("reconnect", events.poll(5, SECONDS));
			push.stop();
		}
	}
}
