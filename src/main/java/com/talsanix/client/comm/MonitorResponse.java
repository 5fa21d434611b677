package com.talsanix.client.comm;

/** How many of the uploaded monitors the server stored */
public final class MonitorResponse {
	public int stored;
}
