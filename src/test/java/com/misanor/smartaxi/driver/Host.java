package com.misanor.smartaxi.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * The host's part: what a device does by itself and Robolectric leaves out. A fresh process's
 * static state, the user's answers to permission requests, started activities followed as Android
 * would (one stack, results handed back), LocationUpdatesService bound, GPS status and fixes, and
 * sound. The tests and the start (AppRun) run the app through it.
 */
public class Host extends ExternalResource {

	/** The device's GPS status: keeps GpsStatus listeners and answers with the satellites set. */
	@Implements(LocationManager.class)
	public static class Gps extends ShadowLocationManager {
		final List<GpsStatus.Listener> listeners = new ArrayList<>();
		GnssStatus status = new GnssStatus.Builder().build();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return listeners.add(listener);
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			return GpsStatus.create(this.status, 0);
		}
	}

	private static final Map<Field, Object> FRESH = new HashMap<>();

	static {
		for (Class<?> c : new Class<?>[] { MercedesMain.class, Login.class, splash.class, popUp.class,
				GetStands.class, MyLifecycleHandler.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					try {
						FRESH.put(f, f.get(null));
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	/** Permissions the user refuses when asked. */
	public final Set<String> deny = new HashSet<>();
	/** Intents for other apps, which this device doesn't have. */
	public final List<Intent> external = new ArrayList<>();
	/** Told of each screen that comes on top. */
	public Consumer<Activity> onTop = activity -> {
	};
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Activity, Integer> requestCodes = new HashMap<>();
	private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
	private long clock = System.currentTimeMillis();

	/** The stand-in servers, when the host starts them. */
	public StandIns servers;
	private final boolean withServers;

	public Host(boolean withServers) {
		this.withServers = withServers;
	}

	/** A fresh process of the app, pointed at the servers on this machine. */
	@Override
	public void before() throws Exception {
		if (withServers) {
			servers = StandIns.start("stubs/servers/standins/standins.csv");
		}
		for (Map.Entry<Field, Object> f : FRESH.entrySet()) {
			f.getKey().set(null, f.getValue());
		}
		MercedesMain.server_tcp = "127.0.0.1";
		MercedesMain.server_routing = "127.0.0.1";
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		Intent bind = new Intent(app, LocationUpdatesService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
				Robolectric.buildService(LocationUpdatesService.class, bind).create().get().onBind(bind));
	}

	/** Opens an activity as the launcher or another app does. */
	public <T extends Activity> T start(Class<T> cls) {
		open(new Intent(app, cls), -1);
		return cls.cast(top());
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the device until the condition holds or ms pass; true when it holds. */
	public boolean run(BooleanSupplier until, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			step();
			if (until.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the device until an activity of that class is on top; it, or null. */
	public <T extends Activity> T await(Class<T> cls, long ms) {
		return run(() -> cls.isInstance(top()), ms) ? cls.cast(top()) : null;
	}

	/** One turn of the device: the main thread's due work, the user's answers, the activity stack. */
	private void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
			if (r != null && answered.add(r)) {
				int[] results = new int[r.requestedPermissions.length];
				for (int i = 0; i < results.length; i++) {
					boolean yes = !deny.contains(r.requestedPermissions[i]);
					if (yes) {
						shadowOf(app).grantPermissions(r.requestedPermissions[i]);
					}
					results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				}
				c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
			}
		}
		ShadowActivity.IntentForResult started;
		while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			open(started.intent, started.requestCode);
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			if (c.get().isFinishing()) {
				finish(c);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) {
			below.pause();
		}
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(component.getClassName()), intent);
			stack.add(c);
			requestCodes.put(c.get(), requestCode);
			c.setup();
			onTop.accept(c.get());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	private void finish(ActivityController<? extends Activity> c) {
		boolean wasTop = c == stack.get(stack.size() - 1);
		stack.remove(c);
		if (wasTop) {
			c.pause();
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart();
				int requestCode = requestCodes.remove(c.get());
				if (requestCode >= 0) {
					ShadowActivity child = shadowOf(c.get());
					shadowOf(below.get()).callOnActivityResult(requestCode, child.getResultCode(), child.getResultIntent());
				}
				below.resume();
				onTop.accept(below.get());
			}
		}
		c.stop().destroy();
	}

	/** A GPS fix at that place and speed (m/s), from the device's receiver. */
	public void fix(double lat, double lng, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
		step();
	}

	/** The GPS receiver sees that many satellites, used of them in the fix. */
	public void satellites(Activity activity, int seen, int used) {
		GnssStatus.Builder status = new GnssStatus.Builder();
		for (int i = 0; i < seen; i++) {
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < used, false, 0, false, 0);
		}
		Gps gps = (Gps) shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE));
		gps.status = status.build();
		for (GpsStatus.Listener listener : gps.listeners) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}

	/** From the launcher: splash, then taxi and password typed on Login's keypad, then log in. */
	public Activity login(String taxi, String password) {
		start(splash.class);
		Login login = await(Login.class, 10000);
		type(login, R.id.login_taxi, taxi);
		type(login, R.id.login_password, password);
		click(login, "Είσοδος");
		run(() -> !(top() instanceof Login), 10000);
		return top();
	}

	/** Opens the menu from the main screen and taps the entry; the screen then on top. */
	public Activity menu(int entry) {
		click(top(), "Μενού");
		GridView grid = await(GridMenu.class, 5000).findViewById(R.id.menu_grid);
		grid.performItemClick(null, entry, entry);
		run(() -> !(top() instanceof GridMenu), 5000);
		step();
		return top();
	}

	/** The resource of the sound that MercedesMain played last. */
	public static int sound() {
		return shadowOf(MercedesMain.mMediaPlayer).getSourceResId();
	}

	private void type(Login login, int field, String text) {
		login.findViewById(field).requestFocus();
		for (char c : text.toCharArray()) {
			click(login, String.valueOf(c));
		}
	}

	/** Taps the button that shows that text, then lets the device run. */
	public void click(Activity activity, String text) {
		button(activity.getWindow().getDecorView(), text).performClick();
		step();
	}

	/** The first button in the tree that shows exactly that text, or null. */
	public static View button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** One request to a server on this machine, as another taxi's app sends it; the one-line answer. */
	public static String send(int port, String request) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	/** The app's encoding of a position. */
	public static String pos(double lat, double lng) {
		return MercedesMain.encodeSignedNumber(MercedesMain.floor1e5(lat)) + MercedesMain.encodeSignedNumber(MercedesMain.floor1e5(lng));
	}

	/** The text of the latest toast. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast();
	}

	/** The texts that a view shows, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out.toString();
	}

	/** Ends the process: its screens, its push connection and its timers; and the stand-ins. */
	@Override
	public void after() {
		if (servers != null) {
			servers.close();
		}
		if (MercedesMain.myService != null) {
			MercedesMain.myService.autoRestart = false;
			MercedesMain.myService.autoReconnect = false;
			MercedesMain.myService.stop();
		}
		if (MercedesMain.timer != null) {
			MercedesMain.timer.cancel();
		}
		for (boolean top = true; !stack.isEmpty(); top = false) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			if (c.get() instanceof MercedesMain) {
				MercedesMain main = (MercedesMain) c.get();
				main.position_timer.cancel();
				main.timergps.cancel();
				main.nearby_timer.cancel();
			}
			if (top) {
				c.pause();
			}
			c.stop().destroy();
		}
	}
}
