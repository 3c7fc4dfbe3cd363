/*
 * Bound service that, once requestLocationUpdates is called, receives each GPS fix and
 * rebroadcasts it inside the app through LocalBroadcastManager under ACTION_BROADCAST, with the
 * Location in EXTRA_LOCATION; its binder returns the service instance itself, and destroying the
 * service removes the updates.
 */
package com.misanor.smartaxi.driver;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Bound service that asks for GPS fixes and hands each one to MercedesMain as a local broadcast.
 */
public class LocationUpdatesService extends Service implements LocationListener {

	static final String ACTION_BROADCAST = "com.misanor.smartaxi.driver.broadcast";
	static final String EXTRA_LOCATION = "com.misanor.smartaxi.driver.location";

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		LocationUpdatesService getService() {
			return LocationUpdatesService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Asks for fixes with zero minimum time and distance, so every fix the GPS provider reports is
	 * forwarded; without the location permission it only logs, and no fixes arrive.
	 */
	public void requestLocationUpdates() {
		try {
			((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, this);
		} catch (SecurityException e) {
			Log.e("misanor", "No location permission " + e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Intent intent = new Intent(ACTION_BROADCAST);
		intent.putExtra(EXTRA_LOCATION, location);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}
}
