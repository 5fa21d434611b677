package com.talsanix.client;

import android.content.Context;

import com.google.gson.Gson;
import com.talsanix.client.entities.LocationGsonBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Maintains persistable state of when geofences were 'hit' by location matches
 */
public class GeofenceHitHistory {
	private LinkedList<HitRecord> hits;
	static private String STATE_KEY = "geofence_hit_history_state";
	/**
	 * Transient, so the context is not serialized and must be set again after loading.
	 */
	private transient Context context;
	
	private static GeofenceHitHistory instance;
	
	private static final String TAG = "PlacerSDK";
	
	private final static int SECONDS_PER_DAY = 24*60*60;
	
	private GeofenceHitHistory(Context context) {
		this.context = context;
		this.hits = new LinkedList<HitRecord>();
	}
	
	/**
	 * Loads geofence hit history from its persisted state
	 * @param context Current context
	 * @return The existing instance of Geofence hit history, or a new one if none could be loaded
	 * @see #persist()
	 */
	private static GeofenceHitHistory getInstance(Context context) {
		if (instance == null) {
			String state = PersistentData.getStringPref(context, STATE_KEY, null);
			if (state == null) {
				instance = new GeofenceHitHistory(context);
			} else {
				try {
					PlacerLogger.i(TAG, String.format("Loading geofence hit history from state: %s", state));
					instance = LocationGsonBuilder.getGson().fromJson(state, GeofenceHitHistory.class);
					instance.context = context;		
					PlacerLogger.i(TAG, "Geofence hit history initialized successfully");
				} catch (Exception e) {
					PlacerService.logException(e);
					instance = new GeofenceHitHistory(context);
				}
				
			}
		}
		if (instance.pruneExpiredHits(SECONDS_PER_DAY) > 0) {
			instance.persist();
		}
		return instance;
	}
	
	/**
	 * Removes records older than 24 hours from the history and persists it
	 * @param secondsToKeep not used, the limit is always 24 hours
	 * @return The number of expired records that were removed
	 */
	private synchronized int pruneExpiredHits(long secondsToKeep) {
		PlacerLogger.i(TAG, "Cleanup geofence history");
		Iterator<HitRecord> iter = hits.iterator();
		int numRemoved = 0;
		// 86400000 ms is 24 hours. A hit exactly at the limit is kept.
		long maxMillisToKeep = 86400000L;
		long currentTime = System.currentTimeMillis();
		
		while (iter.hasNext()) {
			HitRecord hit = iter.next();
			if (hit.timestamp < currentTime - maxMillisToKeep)
			{
				PlacerLogger.w(TAG, "Removing geofence hit from history: " + hit.key);
				iter.remove();
				numRemoved++;
			}
		}
		persist();
		return numRemoved;
	}
	
	/**
	 * Removes all records from history (and from disk)
	 */
	private synchronized void clearHistory() {
		hits.clear();
		persist();
	}
	
	/**
	 * Returns true if the hit exists in the last specified number of seconds
	 * @param hitKey the geofence id+tag composite
	 * @param secondsAgo number of seconds ago to search
	 */
	private synchronized boolean hasRecentHit(String hitKey, long secondsAgo) {
		// Iterate backwards through history looking to any matches of the hitKey that are younger than secondsAgo
		for (ListIterator<HitRecord> iter = hits.listIterator(hits.size()); iter.hasPrevious();) {
			HitRecord hit = iter.previous();
			// Example: secondsAgo 3600 matches only hits newer than one hour ago.
			if (hit.key.equals(hitKey) && hit.timestamp > (System.currentTimeMillis() - secondsAgo*1000)) {
				PlacerLogger.w(TAG, "Detected previous geofence hit for: " + hit.key);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Saves current state to persistent storage
	 */
	private synchronized void persist() {
		Gson gson = LocationGsonBuilder.getGson();
		String state = gson.toJson(this);
		PersistentData.putStringPref(context, STATE_KEY, state);
	}
	
	/**
	 * Adds a hit to the geofence history 
	 * @param key Hash key, a combination of geofence id and tag
	 */
	private synchronized void recordHit(String key, long timestamp) {
		HitRecord record = new HitRecord();
		record.key = key;
		record.timestamp = timestamp;		
		hits.push(record);
		persist();

	}

}
