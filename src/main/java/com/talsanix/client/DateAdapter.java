package com.talsanix.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/** Dates travel to and from the server as milliseconds since the epoch */
final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
	@Override
	public final JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(date.getTime());
	}

	@Override
	public final Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		return new Date(json.getAsLong());
	}
}
