package com.talsanix.client.entities;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The Gson that saves and loads state holding android.location.Location */
public final class LocationGsonBuilder {
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Location.class, new LocationDeserializer())
			.registerTypeAdapter(Location.class, new LocationSerializer())
			.create();

	public static Gson getGson() {
		return gson;
	}
}
