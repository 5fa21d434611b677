package com.talsanix.client.comm;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** Uploads monitors: the payload is the JSON of the SDK version and the monitors' envelopes */
public final class MonitorRequest {
	private final JsonElement payload;

	public MonitorRequest(String payload) {
		this.payload = JsonParser.parseString(payload);
	}
}
