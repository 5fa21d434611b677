package com.talsanix.client.entities;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/** A location as the server reads it in a GeoData monitor: LocationSerializer's JSON */
public final class LocationJson {
	private final Location location;

	public LocationJson(Location location) {
		this.location = location;
	}

	public JSONObject toJson() {
		try {
			return new JSONObject(LocationGsonBuilder.getGson().toJson(location, Location.class));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
