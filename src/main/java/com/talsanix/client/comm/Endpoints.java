package com.talsanix.client.comm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** The server's paths; its address is the app manifest's meta-data SERVER_URL_KEY */
public final class Endpoints {
	public static final String SERVER_URL_KEY = "com.talsanix.client.SERVER_URL";
	public static final String CREATE_USER = "2/users";
	public static final String LOGIN = "2/login";
	public static final String USER_INFO = "2/users/info";
	public static final String MONITOR_RPORT = "2/monitors";
	public static final String GEOFENCE = "2/geofence";
	public static final String EVENTS = "2/events";
	public static final String PLACES = "2/places";
	public static final String PLACE_UPDATE = "2/places/update";
	public static final String VENUES = "2/venues";

	static volatile String baseUrl;

	/** Reads the server's address from the manifest */
	public static void init(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String url = info.metaData != null ? info.metaData.getString(SERVER_URL_KEY) : null;
			baseUrl = url == null || url.endsWith("/") ? url : url + "/";
		} catch (PackageManager.NameNotFoundException e) {
			baseUrl = null;
		}
	}
}
