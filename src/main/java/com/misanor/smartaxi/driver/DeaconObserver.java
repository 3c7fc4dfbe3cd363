/*
 * Callbacks a listener implements to hear of errors, pushed responses, disconnects, reconnects and
 * connection state changes.
 */
package com.misanor.smartaxi.driver;

public interface DeaconObserver {
	public void onError(DeaconError error);

	public void onPush(DeaconResponse push);

	public void onDisconnect(DeaconError lastError);

	public void onReconnect();

	public void onStateChanged(boolean disconnected, boolean manual_disconnect);

}
