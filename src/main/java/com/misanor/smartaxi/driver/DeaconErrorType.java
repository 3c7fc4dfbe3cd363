package com.misanor.smartaxi.driver;

/**
 * Kinds of push-connection errors reported by MeteorPushReceiver.
 */
public enum DeaconErrorType {
	UnknownError, ConnectionFailed, ConnectionClosed, PingTimeout
}
