package com.talsanix.client.entities;

import android.location.Location;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** A location as the server reads it in a GeoData monitor */
public final class LocationJson {
	private final Location location;

	public LocationJson(Location location) {
		this.location = location;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", location.getLatitude());
			json.put("lon", location.getLongitude());
			json.put("time", location.getTime());
			json.put("provider", location.getProvider());
			if (location.hasAccuracy()) json.put("accuracy", location.getAccuracy());
			if (location.hasSpeed()) json.put("speed", location.getSpeed());
			Bundle extras = location.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					json.put(key, JSONObject.wrap(extras.get(key)));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
