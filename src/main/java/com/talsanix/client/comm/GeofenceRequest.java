package com.talsanix.client.comm;

import android.location.Location;
import android.net.Uri;

/** Asks the server which places hold a location */
public final class GeofenceRequest {
	private final double lat;
	private final double lon;
	private final float accuracy;

	public GeofenceRequest(Location location) {
		this.lat = location.getLatitude();
		this.lon = location.getLongitude();
		this.accuracy = location.getAccuracy();
	}

	public String getRequestUrl() {
		return new Uri.Builder().path(Endpoints.GEOFENCE)
				.appendQueryParameter("lat", String.valueOf(lat))
				.appendQueryParameter("lon", String.valueOf(lon))
				.appendQueryParameter("accuracy", String.valueOf(accuracy))
				.build().toString();
	}
}
