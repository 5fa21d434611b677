package com.talsanix.client.comm;

import java.util.List;

/** The places whose geofence holds the checked location */
public final class GeofenceResponse {
	private List<GeofenceHit> hits;

	public boolean isGeofenceHit() {
		return hits != null && !hits.isEmpty();
	}

	public int getGeofenceHitCount() {
		return hits == null ? 0 : hits.size();
	}

	public GeofenceHit getGeofenceHit(int index) {
		return hits.get(index);
	}

	public static final class GeofenceHit {
		public String id;
		public String tag;
		public String push_text;
	}
}
