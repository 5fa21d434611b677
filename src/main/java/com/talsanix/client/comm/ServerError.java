package com.talsanix.client.comm;

/** The body of a server's refusal */
public final class ServerError {
	private int error_code;
	private String error;

	public int getErrorCode() {
		return error_code;
	}

	@Override
	public String toString() {
		return "ServerError " + error_code + ": " + error;
	}
}
