package com.talsanix.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The SDK's settings and state, kept in SharedPreferences */
public final class PersistentData {
	private static final String PREFS_NAME = "placer_sdk";
	private static final String APPLICATION_KEY = "application_key";
	private final Context context;

	private PersistentData(Context context) {
		this.context = context;
	}

	public static PersistentData getInstance(Context context) {
		return new PersistentData(context);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringPref(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	public static void putStringPref(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void removePref(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	public static int getIntPref(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static void putIntPref(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/** The key that the app gave for its user */
	public final void setApplicationKey(String key) {
		putStringPref(context, APPLICATION_KEY, key);
	}

	public final String getApplicationKey() {
		return getStringPref(context, APPLICATION_KEY, null);
	}

	/** This device's id for the server, made once */
	static String getDeviceId(Context context) {
		String id = getStringPref(context, "device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			putStringPref(context, "device_id", id);
		}
		return id;
	}
}
