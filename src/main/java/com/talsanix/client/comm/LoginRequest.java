package com.talsanix.client.comm;

/** Logs a user in; without a user id the server takes the device's user */
public final class LoginRequest {
	private final String user_id;
	private final String device;

	public LoginRequest(String userId, String device) {
		this.user_id = userId;
		this.device = device;
	}
}
