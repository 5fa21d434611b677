package com.talsanix.client;

import android.content.Context;

/** What the service knows of this device beyond its user */
final class DeviceState {
	private static final String USER_CREATION_DISABLED_UNTIL = "user_creation_disabled_until";
	private final Context context;

	DeviceState(Context context) {
		this.context = context;
	}

	/** The server disabled the app: ask for no user for 24 hours */
	final void disableUserCreation() {
		PersistentData.putStringPref(context, USER_CREATION_DISABLED_UNTIL, String.valueOf(System.currentTimeMillis() + 24 * 60 * 60 * 1000L));
	}

	final boolean isUserCreationAllowed() {
		return System.currentTimeMillis() >= Long.parseLong(PersistentData.getStringPref(context, USER_CREATION_DISABLED_UNTIL, "0"));
	}
}
