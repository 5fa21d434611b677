package com.talsanix.client.comm;

public final class LoginResponse {
	public String token;
	public String user_id;
}
