package com.talsanix.client.entities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/** One monitor reading as it is stored and sent to the server */
public final class MonitorJsonEnvelope {
	private static final int SESSION_SERIAL = (int) (System.currentTimeMillis() / 1000);
	private static final AtomicInteger nextSerial = new AtomicInteger();

	private final long time;
	private final MonitorType monitorType;
	private final JSONObject value;
	private final int sessionSerialNumber;
	private final int serialNumber;
	private final String internalId;

	public MonitorJsonEnvelope(long time, MonitorType monitorType, JSONObject value) {
		this(time, monitorType, value, SESSION_SERIAL, nextSerial.incrementAndGet(), null);
	}

	public MonitorJsonEnvelope(long time, MonitorType monitorType, JSONObject value, int sessionSerialNumber, int serialNumber, String internalId) {
		this.time = time;
		this.monitorType = monitorType;
		this.value = value;
		this.sessionSerialNumber = sessionSerialNumber;
		this.serialNumber = serialNumber;
		this.internalId = internalId;
	}

	public long getTime() {
		return time;
	}

	public MonitorType getMonitorType() {
		return monitorType;
	}

	public JSONObject getValue() {
		return value;
	}

	public int getSessionSerialNumber() {
		return sessionSerialNumber;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	/** The store's row id, null until the envelope is fetched from the store */
	public String getInternalId() {
		return internalId;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", monitorType.getName());
			json.put("time", time);
			json.put("session", sessionSerialNumber);
			json.put("serial", serialNumber);
			json.put("value", value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
