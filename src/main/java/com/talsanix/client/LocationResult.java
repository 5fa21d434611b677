package com.talsanix.client;

public final class LocationResult {
	/** The location was thrown away */
	public static final int LOCATION_IGNORED = 0;
	/** The location is kept as a monitor */
	public static final int LOCATION_STORED = 1;
	/** The location is kept and the monitors are reported to the server at once */
	public static final int LOCATION_REPORTED = 2;
}
