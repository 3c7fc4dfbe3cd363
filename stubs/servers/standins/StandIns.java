/*
 * Stand-ins for the servers that the app talks to and that can't be had here: dispatch (TCP 9732),
 * last calls (TCP 9733), positions (TCP 9730), push (TCP 3670, controller 3671), routing (HTTP 5000,
 * OSRM's route service) and map tiles (HTTP 8080), all on 127.0.0.1. They keep their state in
 * memory, loaded from standins.csv, and answer from it and from the request. When a stand's queue
 * changes, dispatch pushes "NewOrderStand" to each taxi in it, after its answer.
 *
 * Run: java stubs/servers/standins/StandIns.java [data file]
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public class StandIns implements Closeable {
	public static final int DISPATCH = 9732, LAST_CALLS = 9733, POSITIONS = 9730, PUSH = 3670, CONTROL = 3671,
			ROUTING = 5000, TILES = 8080;
	static final InetAddress HOST = InetAddress.getLoopbackAddress();

	static class Stand {
		String name;
		double lat, lng, radius;
		final List<String> queue = new ArrayList<>();
		final List<Long> joins = new ArrayList<>();
	}

	/** Where a taxi last said it was. */
	public static class Position {
		public double lat, lng;
		public String speed, inUse, heading;
		long at;
	}

	final Map<String, String[]> drivers = new LinkedHashMap<>();
	final List<Stand> stands = new ArrayList<>();
	final Map<String, String[]> calls = new LinkedHashMap<>();
	final Map<String, String> takenBy = new LinkedHashMap<>();
	final List<String> given = new ArrayList<>();
	final Map<String, Position> positions = new ConcurrentHashMap<>();
	final Map<String, String> requests = new ConcurrentHashMap<>();
	final List<String[]> messages = new ArrayList<>();
	final Map<Writer, List<String>> subscribers = new LinkedHashMap<>();
	/** The taxis to tell, once this thread's answer has gone out, that their stand's queue changed. */
	final ThreadLocal<List<String>> queueChanged = ThreadLocal.withInitial(ArrayList::new);
	final List<Closeable> open = new CopyOnWriteArrayList<>();
	final Timer pinger = new Timer(true);

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/servers/standins/standins.csv");
		System.out.println("Stand-ins on 127.0.0.1: dispatch " + DISPATCH + ", last calls " + LAST_CALLS + ", positions "
				+ POSITIONS + ", push " + PUSH + " (controller " + CONTROL + "), routing " + ROUTING + ", tiles " + TILES);
		Thread.sleep(Long.MAX_VALUE);
	}

	public static StandIns start(String dataFile) throws IOException {
		StandIns s = new StandIns();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("driver")) {
				s.drivers.put(f[1], f);
			} else if (f[0].equals("call")) {
				s.calls.put(f[1], f);
			} else if (f[0].equals("stand")) {
				Stand stand = new Stand();
				stand.name = f[1];
				stand.lat = Double.parseDouble(f[2]);
				stand.lng = Double.parseDouble(f[3]);
				stand.radius = Double.parseDouble(f[4]);
				s.stands.add(stand);
			}
		}
		s.serve(DISPATCH, s::dispatch);
		s.serve(LAST_CALLS, s::lastCalls);
		s.serve(POSITIONS, s::report);
		s.servePush();
		s.serve(CONTROL, s::control);
		s.serveHttp(ROUTING, "/route/v1/driving/", s::route);
		s.serveHttp(TILES, "/tile/", StandIns::tile);
		s.pinger.schedule(new TimerTask() {
			public void run() {
				s.send("PING");
			}
		}, 20000, 20000);
		return s;
	}

	/** The last request of that kind ("35", "24" ...) that the taxi made to dispatch, or null. */
	public String request(String taxi, String code) {
		return requests.get(taxi + "," + code);
	}

	public Position position(String taxi) {
		return positions.get(taxi);
	}

	/** Publishes through the push controller, as dispatch does. */
	public static void publish(String channel, String payload) throws IOException {
		try (Socket socket = new Socket(HOST, CONTROL)) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write("ADDMESSAGE " + channel + " " + payload + "\n");
			out.flush();
			new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	synchronized String dispatch(String request) throws IOException {
		String[] f = request.split(",", -1);
		String taxi = f.length > 1 ? f[1] : "";
		requests.put(taxi + "," + f[0], request);
		String[] driver = drivers.get(taxi);
		switch (f[0]) {
		case "7":
			if (driver == null || !driver[2].equals(f[2])) {
				return "[]";
			}
			return driver[5].equals("yes") ? "[" + json("type", "8") + "]"
					: "[" + json("type", "7", "n", driver[3], "p", driver[4]) + "]";
		case "22":
			StringBuilder list = new StringBuilder();
			long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000;
			for (Stand stand : stands) {
				stand.joins.removeIf(at -> at < twoHoursAgo);
				list.append(list.length() == 0 ? "" : ",").append(json("s", stand.name, "t", "" + stand.queue.size(),
						"ft", stand.queue.isEmpty() ? "-" : stand.queue.get(0), "sc", "" + stand.joins.size()));
			}
			return zip("[" + list + "]");
		case "18":
			if (driver != null && !driver[6].isEmpty()) {
				return "[" + json("type", "18", "p", driver[6], "s", "Penalty") + "]";
			}
			double[] at = decode(f[2]);
			for (Stand stand : stands) {
				if (metres(at[0], at[1], stand.lat, stand.lng) <= stand.radius) {
					if (!stand.queue.contains(taxi)) {
						leave(taxi);
						stand.queue.add(taxi);
						stand.joins.add(System.currentTimeMillis());
						queueChanged.get().addAll(stand.queue);
					}
					return "[" + json("type", "18", "p", "" + (stand.queue.indexOf(taxi) + 1), "s", stand.name) + "]";
				}
			}
			return "[" + json("type", "18", "p", "None", "s", "None") + "]";
		case "21":
			for (Stand stand : stands) {
				if (stand.queue.contains(taxi)) {
					return "[" + json("type", "21", "p", "" + (stand.queue.indexOf(taxi) + 1), "s", stand.name) + "]";
				}
			}
			return "[]";
		case "29":
			leave(taxi);
			return "[" + json("type", "29", "p", "None", "s", "None") + "]";
		case "16":
		case "36":
			String[] call = calls.get(f[2]);
			if (call == null) {
				return "[]";
			}
			return "[" + json("type", f[0], "n", call[2], "a", call[3], "no", call[4], "ar", call[5], "d", call[6],
					"com", call[7], "lt", call[8], "lg", call[9], "zone", call[10], "isfree", call[11]) + "]";
		case "20":
			if (calls.containsKey(f[2]) && !takenBy.containsKey(f[2])) {
				takenBy.put(f[2], taxi);
				given.add(0, f[2]);
				publish(taxi, "GoToCall" + f[2]);
				publish("bmd", "ΤΗΝ ΚΛΗΣΗ ΕΛΑΒΕ ΤΟ " + taxi);
			}
			return "[" + json("type", "19") + "]";
		case "17":
			publish("bmd", "ΤΟ ΤΑΞΙ " + taxi + " ΕΧΕΙ ALARM ! !");
			return "[" + json("type", "17") + "]";
		case "27":
			StringBuilder taxis = new StringBuilder();
			for (Map.Entry<String, Position> p : positions.entrySet()) {
				taxis.append(taxis.length() == 0 ? "" : ",").append(json("t", p.getKey(), "lt", "" + p.getValue().lat,
						"lg", "" + p.getValue().lng, "u", p.getValue().inUse));
			}
			return zip("[" + taxis + "]");
		default:
			return "[" + json("type", "19") + "]";
		}
	}

	private void leave(String taxi) {
		for (Stand stand : stands) {
			if (stand.queue.remove(taxi)) {
				queueChanged.get().addAll(stand.queue);
			}
		}
	}

	synchronized String lastCalls(String request) {
		long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000;
		long online = positions.values().stream().filter(p -> p.at >= fiveMinutesAgo).count();
		StringBuilder list = new StringBuilder();
		for (String id : given.subList(0, Math.min(3, given.size()))) {
			String[] call = calls.get(id);
			list.append(list.length() == 0 ? "" : ",").append(json("taxi", takenBy.get(id), "zone", call[10],
					"on", "" + online, "cust", call[2]));
		}
		return "[" + list + "]";
	}

	String report(String request) {
		String[] f = request.split(",", -1);
		Position p = new Position();
		double[] at = decode(f[1]);
		p.lat = at[0];
		p.lng = at[1];
		p.speed = f[2];
		p.inUse = f[3];
		p.heading = f[4];
		p.at = System.currentTimeMillis();
		positions.put(f[0], p);
		return "1";
	}

	String control(String line) {
		String[] f = line.trim().split(" ", 3);
		if (f.length < 3 || !f[0].equals("ADDMESSAGE")) {
			return "ERROR";
		}
		synchronized (messages) {
			String[] message = { "" + (messages.size() + 1), f[1], f[2] };
			messages.add(message);
			send("MSG " + String.join(" ", message), f[1]);
		}
		return "OK";
	}

	/** Sends the line to every subscriber, or to those of the channel. */
	private void send(String line, String... channel) {
		synchronized (messages) {
			subscribers.entrySet().removeIf(s -> {
				if (channel.length > 0 && !s.getValue().contains(channel[0])) {
					return false;
				}
				try {
					s.getKey().write(line + "\n");
					s.getKey().flush();
					return false;
				} catch (IOException e) {
					return true;
				}
			});
		}
	}

	/** Each subscriber sends "SUBSCRIBE channel:backtrack ... [SINCE id]" and then only listens. */
	private void servePush() throws IOException {
		ServerSocket server = listen(PUSH);
		thread(() -> {
			while (true) {
				Socket socket = server.accept();
				thread(() -> {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
					String[] f = in.readLine().trim().split(" ");
					Map<String, Integer> backtrack = new LinkedHashMap<>();
					int since = -1;
					for (int i = 1; i < f.length; i++) {
						if (f[i].equals("SINCE")) {
							since = Integer.parseInt(f[++i]);
						} else {
							int colon = f[i].lastIndexOf(':');
							backtrack.put(f[i].substring(0, colon), Integer.parseInt(f[i].substring(colon + 1)));
						}
					}
					synchronized (messages) {
						for (String[] m : messages) {
							Integer back = backtrack.get(m[1]);
							if (back != null && (since >= 0 ? Integer.parseInt(m[0]) > since
									: messages.stream().filter(o -> o[1].equals(m[1]) && Integer.parseInt(o[0]) > Integer.parseInt(m[0])).count() < back)) {
								out.write("MSG " + String.join(" ", m) + "\n");
							}
						}
						out.flush();
						subscribers.put(out, new ArrayList<>(backtrack.keySet()));
					}
					open.add(socket);
					try {
						while (in.readLine() != null) {
						}
					} finally {
						synchronized (messages) {
							subscribers.remove(out);
						}
						open.remove(socket);
					}
					return null;
				});
			}
		});
	}

	/** A line server: reads one request (with or without a line end), answers one line and closes. */
	private void serve(int port, Handler handler) throws IOException {
		ServerSocket server = listen(port);
		thread(() -> {
			while (true) {
				Socket socket = server.accept();
				thread(() -> {
					try (Socket s = socket) {
						InputStream in = s.getInputStream();
						ByteArrayOutputStream request = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						do {
							int n = in.read(buffer);
							if (n < 0) {
								break;
							}
							request.write(buffer, 0, n);
						} while (in.available() > 0);
						OutputStream out = s.getOutputStream();
						out.write((handler.answer(request.toString("UTF-8").trim()) + "\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
					for (String taxi : queueChanged.get()) {
						publish(taxi, "NewOrderStand");
					}
					queueChanged.remove();
					return null;
				});
			}
		});
	}

	interface Handler {
		String answer(String request) throws IOException;
	}

	private ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(HOST, port));
		open.add(server);
		return server;
	}

	private void serveHttp(int port, String path, Function<String, byte[]> handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext(path, (HttpExchange exchange) -> {
			byte[] body = handler.apply(exchange.getRequestURI().getPath().substring(path.length()));
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		open.add(() -> server.stop(0));
	}

	/** OSRM's answer for the straight line through "lon,lat;lon,lat...", at 10 m/s. */
	byte[] route(String points) {
		// Unlike OSRM, which routes along the road network and also returns waypoints and named
		// steps, this stub answers a straight line through the points at 10 m/s, with one depart
		// and one arrive step per leg.
		String[] p = points.split(";");
		double[][] at = new double[p.length][];
		for (int i = 0; i < p.length; i++) {
			String[] ll = p[i].split(",");
			at[i] = new double[] { Double.parseDouble(ll[1]), Double.parseDouble(ll[0]) };
		}
		StringBuilder legs = new StringBuilder();
		StringBuilder geometry = new StringBuilder();
		double total = 0;
		int lastLat = 0, lastLng = 0;
		for (int i = 0; i < at.length; i++) {
			int lat = (int) Math.round(at[i][0] * 1e5), lng = (int) Math.round(at[i][1] * 1e5);
			geometry.append(encode(lat - lastLat)).append(encode(lng - lastLng));
			lastLat = lat;
			lastLng = lng;
			if (i > 0) {
				double d = metres(at[i - 1][0], at[i - 1][1], at[i][0], at[i][1]);
				total += d;
				legs.append(i > 1 ? "," : "").append(String.format(Locale.ROOT,
						"{\"distance\":%.1f,\"duration\":%.1f,\"steps\":[%s,%s]}", d, d / 10,
						step(d, "depart", at[i - 1]), step(0, "arrive", at[i])));
			}
		}
		return String.format(Locale.ROOT, "{\"code\":\"Ok\",\"routes\":[{\"geometry\":\"%s\",\"distance\":%.1f,"
				+ "\"duration\":%.1f,\"legs\":[%s]}]}", geometry.toString().replace("\\", "\\\\"), total, total / 10, legs)
				.getBytes(StandardCharsets.UTF_8);
	}

	private static String step(double distance, String type, double[] at) {
		return String.format(Locale.ROOT, "{\"distance\":%.1f,\"duration\":%.1f,\"maneuver\":{\"type\":\"%s\","
				+ "\"location\":[%.5f,%.5f]}}", distance, distance / 10, type, at[1], at[0]);
	}

	/** A plain 256x256 tile, its shade alternating with its neighbours'. */
	static byte[] tile(String zxy) {
		// This stub draws a plain grey square, unlike a map tile server, which returns rendered
		// map imagery for the requested z/x/y.
		String[] f = zxy.replace(".png", "").split("/");
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		int shade = (Integer.parseInt(f[1]) + Integer.parseInt(f[2])) % 2 == 0 ? 0xE8 : 0xD8;
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(shade, shade, shade));
		g.fillRect(0, 0, 256, 256);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			return null;
		}
		return png.toByteArray();
	}

	/** One signed value of Google's encoded polyline. */
	static String encode(int value) {
		int v = value < 0 ? ~(value << 1) : value << 1;
		StringBuilder out = new StringBuilder();
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		return out.append((char) (v + 63)).toString();
	}

	/** The app's position: latitude and longitude polyline-coded, each backslash written twice. */
	static double[] decode(String pos) {
		String s = pos.replace("\\\\", "\\");
		double[] at = new double[2];
		int index = 0;
		for (int k = 0; k < 2; k++) {
			int shift = 0, result = 0, b;
			do {
				b = s.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			at[k] = ((result & 1) != 0 ? ~(result >> 1) : result >> 1) / 1e5;
		}
		return at;
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String json(String... keyValues) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < keyValues.length; i += 2) {
			out.append(i == 0 ? "\"" : ",\"").append(keyValues[i]).append("\":\"")
					.append(keyValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return out.append('}').toString();
	}

	/** Base64 of the zlib-deflated text. */
	static String zip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	interface Work {
		Object run() throws Exception;
	}

	private static void thread(Work work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
				// the connection or the server closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		pinger.cancel();
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		synchronized (messages) {
			subscribers.clear();
		}
	}
}
