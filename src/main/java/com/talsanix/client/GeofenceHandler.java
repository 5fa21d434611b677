package com.talsanix.client;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.talsanix.client.entities.LocationGsonBuilder;

import java.util.List;

public class GeofenceHandler {
	static private final String STATE_KEY = "geofence_handler_state";
	private Location lastReportedLocation = null;
	private Location lastHandledLocation = null;
	
	/**
	 * Transient, so it is left out of the JSON state and re-attached after loading.
	 */
	private transient Context context;
	private static GeofenceHandler instance;
	
	private static final String TAG = "PlacerSDK";
	
	private Location getLastReportedLocation() {
		return lastReportedLocation;
	}

	private Location getLastHandledLocation() {
		return lastHandledLocation;
	}
	
	private GeofenceHandler(Context context) {
		this.context = context; 
	}
	
	/**
	 * Restores the saved state once. Unparseable state is logged and replaced by a fresh handler,
	 * which drops both remembered locations.
	 */
	public static GeofenceHandler getInstance(Context context) {
		if (instance == null) {
			String state = PersistentData.getStringPref(context, STATE_KEY, null);
			if (state == null) {
				instance = new GeofenceHandler(context);
			} else {
				try {
					PlacerLogger.i(TAG, String.format("Loading geofence handler from state: %s", state));
					instance = LocationGsonBuilder.getGson().fromJson(state, GeofenceHandler.class);
					instance.context = context;		
					PlacerLogger.i(TAG, "Geofence handler initialized successfully");
				} catch (Exception e) {
					PlacerService.logException(e);
					instance = new GeofenceHandler(context);
				}
				
			}
		}
		return instance;
	}
	
	/**
	 * Rejects accuracy worse than 200 m, fixes less than 15 s after the last handled one (by fix
	 * time), and points within 75 m of the last reported one. Example: last handled at 10000 ms,
	 * new at 24000 ms is rejected because it falls below 25000.
	 */
	private static boolean isLocationAcceptable(Location location,
			Location lastHandledLocation, Location lastReportedLocation) {
		final int sufficientThreshold = 200; // meters
		final float insufficientDistanceThreshold = 75.0f; // meters;
		final int tooCloseToThresholdInSeconds = 15; // seconds
		
		// Check for low accuracy
		if (location.getAccuracy() > sufficientThreshold) {
			PlacerLogger.d(TAG, "Geofence: ignoring location (accuracy > " + sufficientThreshold + ")");
			return false;
		}
		// Check if it's too soon since the last location
		if (lastHandledLocation != null && location.getTime() < lastHandledLocation.getTime() + tooCloseToThresholdInSeconds * 1000) {
			PlacerLogger.d(TAG, "Geofence: ignoring location (less than " + tooCloseToThresholdInSeconds + " secs passed since last handled location)");
			return false;
		}
		// Ignore if we are less than 75m from the last reported location
		if (lastReportedLocation != null && lastReportedLocation.distanceTo(location) < insufficientDistanceThreshold) {
			PlacerLogger.d(TAG, "Geofence: ignoring location (less than 75m from last reported location)");
			return false;
		}		
		return true;
	}

	/**
	 * Rejects a location that lies within 50m of the nearby locations when the oldest of them
	 * is less than 3 minutes older than it
	 */
	private static boolean passesStaticBufferCheck(Location location, List<Location> oldest) {
		final float sufficientDistanceThreshold = 50.0f; // meters;
		final int tooCloseToSamePlaceThresholdSeconds = 180; // seconds

		if (oldest == null) {
			return true;
		}
		Location oldestLocation = null;
		for (Location loc : oldest) {
			float d = loc.distanceTo(location);
			if (d > sufficientDistanceThreshold) {
				PlacerLogger.d(TAG, String.format("Geofence: found loc in static buffer dist (%s > 50m) from new one: %s", d, loc));
				break;
			}
			oldestLocation = loc;
		}
		if (oldestLocation != null && location.getTime() < oldestLocation.getTime() + tooCloseToSamePlaceThresholdSeconds * 1000) {
			PlacerLogger.d(TAG, String.format("Geofence: ignoring location - less than 3 minutes passed since oldest nearby location %s", oldestLocation));
			return false;
		}
		return true;
	}

	/**
	 * The last handled location advances whenever the location is acceptable, even if the buffer
	 * check then fails. The 15 s gate therefore also counts from locations that were not reported.
	 */
	private boolean checkAndPersist(Location location, List<Location> oldest) {
		Location lastHandledLocation = this.lastHandledLocation;
		Location lastReportedLocation = this.lastReportedLocation;

		final boolean acceptable = isLocationAcceptable(location, lastHandledLocation, lastReportedLocation);
		final int sufficientDistanceThreshold = 50; // meters;

		if (acceptable) {
			lastHandledLocation = location;
			boolean suitable = false;
			if (oldest != null) {
				Location oldestLocation = null;
				for (Location loc : oldest) {
					float d = loc.distanceTo(location);
					if (d > sufficientDistanceThreshold) {
						PlacerLogger.d(TAG, String.format("Geofence: found loc in static buffer dist (%s > " + sufficientDistanceThreshold + "m) from new one: %s", d, loc));
						break;
					}
					oldestLocation = loc;
				}
				if (oldestLocation != null && location.getTime() < oldestLocation.getTime() + (180 * 1000)) {
					suitable = false;
					PlacerLogger.d(TAG, String.format("Geofence: ignoring location - less than " + 180 / 60 + " minutes passed since oldest nearby location %s", oldestLocation));
				} else {
					suitable = true;
				}
			} else {
				suitable = true;
			}
			if (suitable) {
				lastReportedLocation = location;
			}
			this.lastHandledLocation = lastHandledLocation;
			if (suitable) {
				this.lastReportedLocation = lastReportedLocation;
			}
			// State is persisted only for acceptable locations. Rejected ones leave both the
			// stored and the in-memory state unchanged.
			Gson gson = LocationGsonBuilder.getGson();
			String state = gson.toJson(this);
			PersistentData.putStringPref(context, STATE_KEY, state);
			return suitable;
		} else {
			return false;
		}
	}

	/**
	 * A null location is ignored without touching the saved state.
	 */
	public final int evaluateLocation(Location location, List<Location> oldestNearbyLocations) {
		// Threshold the data
		if (location == null) {
			return LocationDecision.IGNORE;
		} else {
			if (checkAndPersist(location, oldestNearbyLocations)) {
				PlacerLogger.i(TAG, "Geofence: location passed threshold and will be checked: " + location);
				return LocationDecision.REPORT;
			} else {
				return LocationDecision.IGNORE;
			}
		}
	}

}
