package com.talsanix.client.entities;

import android.location.Location;
import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Map;

/** Reads a location written by LocationSerializer; numbers with a fraction come back as floats, others as ints */
public final class LocationDeserializer implements JsonDeserializer<Location> {
	@Override
	public Location deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
		JsonObject json = element.getAsJsonObject();
		Location location = new Location(json.has("provider") ? json.get("provider").getAsString() : null);
		location.setLatitude(json.get("lat").getAsDouble());
		location.setLongitude(json.get("lon").getAsDouble());
		location.setTime(json.get("time").getAsLong());
		if (json.has("accuracy")) location.setAccuracy(json.get("accuracy").getAsFloat());
		if (json.has("speed")) location.setSpeed(json.get("speed").getAsFloat());
		if (json.has("extras")) {
			Bundle extras = new Bundle();
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("extras").entrySet()) {
				JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
				if (value.isBoolean()) extras.putBoolean(entry.getKey(), value.getAsBoolean());
				else if (value.isString()) extras.putString(entry.getKey(), value.getAsString());
				else if (value.getAsString().contains(".")) extras.putFloat(entry.getKey(), value.getAsFloat());
				else extras.putInt(entry.getKey(), value.getAsInt());
			}
			location.setExtras(extras);
		}
		return location;
	}
}
