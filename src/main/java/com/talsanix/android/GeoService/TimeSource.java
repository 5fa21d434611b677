package com.talsanix.android.GeoService;

/** The clock the geofence and interactive checks read */
public interface TimeSource {
	long currentTime();
}
