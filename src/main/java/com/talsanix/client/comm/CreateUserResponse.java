package com.talsanix.client.comm;

public final class CreateUserResponse {
	public String user_id;
}
