package com.opentok.android;

/**
 * Stand-in for OpenTok's (Vonage Video) Connection, which is not served and needs the vendor's
 * servers: one client's connection to a session, with the data its token carried.
 */
public class Connection {
	private final String connectionId;
	private final String data;

	Connection(String connectionId, String data) {
		this.connectionId = connectionId;
		this.data = data;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public String getData() {
		return data;
	}
}
