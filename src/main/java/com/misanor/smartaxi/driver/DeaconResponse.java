/*
 * Immutable value pairing the channel a pushed message arrived on with its payload text, which may
 * be empty.
 */
package com.misanor.smartaxi.driver;

/**
 * One message pushed on a channel.
 */
public class DeaconResponse {

	private final String channel;
	private final String payload;

	public DeaconResponse(String channel, String payload) {
		this.channel = channel;
		this.payload = payload;
	}

	public String getChannel() {
		return channel;
	}

	public String getPayload() {
		return payload;
	}
}
