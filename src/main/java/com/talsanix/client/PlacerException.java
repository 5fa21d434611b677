package com.talsanix.client;

import org.json.JSONObject;

/**
 * Unchecked, so callers need not declare it. The one-argument form leaves the code at 0 and the
 * type, description and details null.
 */
public final class PlacerException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String errorType;
	private int errorCode = 0;
	private String description = null;
	private JSONObject details = null;

	private int getErrorCode() {
		return this.errorCode;
	}

	private String getErrorType() {
		return this.errorType;
	}

	private JSONObject getDetails() {
		return this.details;
	}

	private String getDescription() {
		return this.description;
	}

	public PlacerException(String message) {
		super(message);
	}

	public PlacerException(String message, String type, int code, String description, JSONObject details) {
		super(message);
		this.errorType = type;
		this.errorCode = code;
		this.description = description;
		this.details = details;
	}

}
