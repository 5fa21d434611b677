package com.talsanix.client.comm;

import java.util.Map;

/** The app's key for its user and what it tells about the user */
public final class UserInfoRequest {
	private final String key;
	private final Map<String, String> info;

	public UserInfoRequest(String key, Map<String, String> info) {
		this.key = key;
		this.info = info;
	}
}
