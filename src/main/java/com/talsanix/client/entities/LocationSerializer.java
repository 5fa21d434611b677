package com.talsanix.client.entities;

import android.location.Location;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Writes a location with its accuracy, speed and the extras the SDK marks it with */
public final class LocationSerializer implements JsonSerializer<Location> {
	@Override
	public JsonElement serialize(Location location, Type type, JsonSerializationContext context) {
		JsonObject json = new JsonObject();
		json.addProperty("provider", location.getProvider());
		json.addProperty("lat", location.getLatitude());
		json.addProperty("lon", location.getLongitude());
		json.addProperty("time", location.getTime());
		if (location.hasAccuracy()) json.addProperty("accuracy", location.getAccuracy());
		if (location.hasSpeed()) json.addProperty("speed", location.getSpeed());
		Bundle extras = location.getExtras();
		if (extras != null) {
			JsonObject jsonExtras = new JsonObject();
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof Boolean) jsonExtras.addProperty(key, (Boolean) value);
				else if (value instanceof Number) jsonExtras.addProperty(key, (Number) value);
				else if (value instanceof String) jsonExtras.addProperty(key, (String) value);
			}
			json.add("extras", jsonExtras);
		}
		return json;
	}
}
