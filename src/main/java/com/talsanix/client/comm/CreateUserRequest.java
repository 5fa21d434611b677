package com.talsanix.client.comm;

/** Asks the server for a user for this app on this device */
public final class CreateUserRequest {
	private final String app;
	private final String device;
	private final String key;
	private final String sdk_version;

	public CreateUserRequest(String app, String device, String key, String sdkVersion) {
		this.app = app;
		this.device = device;
		this.key = key;
		this.sdk_version = sdkVersion;
	}
}
