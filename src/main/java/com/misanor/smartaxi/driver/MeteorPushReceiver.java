package com.misanor.smartaxi.driver;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push client. On its own thread it keeps a TCP connection to the push server, subscribes to the
 * joined channels and hands each pushed message to the registered observers. The line protocol,
 * in UTF-8: the client sends "SUBSCRIBE channel:backtrack ..." (with " SINCE id" when it comes
 * back within the catch-up time), the server sends "MSG id channel payload" and "PING". No line
 * within the ping timeout means the connection is lost.
 */
public class MeteorPushReceiver implements Runnable {

	private static final int PAUSE_MS = 1000;

	public volatile boolean autoRestart;
	public volatile boolean autoReconnect;
	public volatile boolean running;
	public volatile boolean connected;

	private final String host;
	private final int port;
	private final Map<String, Integer> channels = new LinkedHashMap<String, Integer>();
	private final List<DeaconObserver> observers = new CopyOnWriteArrayList<DeaconObserver>();
	private int pingTimeout = 60;
	private int catchUpTimeout = 20;
	private String lastId;
	private long lostAt;
	private Thread thread;
	private Socket socket;

	public MeteorPushReceiver(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public boolean isRunning() {
		return running;
	}

	public void register(DeaconObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void unregister(DeaconObserver observer) {
		observers.remove(observer);
	}

	public void pingTimeout(int seconds) {
		pingTimeout = seconds;
	}

	public void catchUpTimeOut(int seconds) {
		catchUpTimeout = seconds;
	}

	public synchronized void joinChannel(String channel, int backtrack) {
		channels.put(channel, backtrack);
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		thread = new Thread(this, "MeteorPushReceiver");
		thread.start();
	}

	public void stop() {
		synchronized (this) {
			running = false;
			connected = false;
			thread = null;
			close();
		}
		for (DeaconObserver observer : observers) {
			observer.onStateChanged(false, false);
		}
	}

	/**
	 * Reconnects after a lost connection while autoReconnect is set, and starts the loop again
	 * after a failed connection while autoRestart is set; otherwise the loop ends.
	 */
	public void run() {
		while (isCurrent()) {
			try {
				listen();
			} catch (IOException e) {
				if (!isCurrent()) {
					return;
				}
				boolean wasConnected = connected;
				DeaconError error = new DeaconError(e, !wasConnected ? DeaconErrorType.ConnectionFailed
						: e instanceof SocketTimeoutException ? DeaconErrorType.PingTimeout
						: DeaconErrorType.ConnectionClosed);
				connected = false;
				if (wasConnected) {
					lostAt = System.currentTimeMillis();
				}
				if (!(wasConnected ? autoReconnect : autoRestart)) {
					running = false;
				}
				for (DeaconObserver observer : observers) {
					observer.onError(error);
					observer.onDisconnect(error);
					observer.onStateChanged(running, false);
				}
				try {
					Thread.sleep(PAUSE_MS);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private void listen() throws IOException {
		Socket s = new Socket();
		synchronized (this) {
			if (!isCurrent()) {
				return;
			}
			socket = s;
		}
		s.connect(new InetSocketAddress(host, port), pingTimeout * 1000);
		s.setSoTimeout(pingTimeout * 1000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
		out.write(subscribeLine() + "\n");
		out.flush();
		connected = true;
		for (DeaconObserver observer : observers) {
			observer.onStateChanged(true, true);
			if (lostAt != 0) {
				observer.onReconnect();
			}
		}
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("MSG ")) {
				String[] part = line.split(" ", 4);
				lastId = part[1];
				DeaconResponse response = new DeaconResponse(part[2], part.length > 3 ? part[3] : "");
				for (DeaconObserver observer : observers) {
					observer.onPush(response);
				}
			}
		}
		throw new EOFException("The push server closed the connection");
	}

	private synchronized String subscribeLine() {
		StringBuilder line = new StringBuilder("SUBSCRIBE");
		for (Map.Entry<String, Integer> channel : channels.entrySet()) {
			line.append(' ').append(channel.getKey()).append(':').append(channel.getValue());
		}
		if (lastId != null && System.currentTimeMillis() - lostAt <= catchUpTimeout * 1000L) {
			line.append(" SINCE ").append(lastId);
		}
		return line.toString();
	}

	private synchronized boolean isCurrent() {
		return running && thread == Thread.currentThread();
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}
}
