/*
 * Keeps at most one location awaiting a server geofence check and sends the check through the
 * shared network queue. The location is held in a static field and also stored as JSON in
 * preferences, so each constructor reloads it from there. performGeofenceCheck stores the location
 * first and only then queues a request, if server communication is available.
 * onGeofenceCheckSuccess clears the location and broadcasts each hit to the app's own package.
 * checkPendingLocation retries the stored location or drops it after 15 minutes, and
 * canCheckGeofence gates attempts on connectivity and the shared in-progress flag.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.talsanix.client.comm.GeofenceRequest;
import com.talsanix.client.comm.GeofenceResponse;
import com.talsanix.client.comm.GsonObjectRequest;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.entities.LocationGsonBuilder;

public final class GeofenceChecker {
    /**
     * 900000 ms is 15 minutes; a pending location expires at its fix time plus this value.
     */
    private static final int GEOFENCE_TIMEOUT_MS = 900000;
    /**
     * 60 * 60 * 6 = 21600 seconds, which is six hours.
     */
    private static final int GEOFENCE_CHECK_INTERVAL_SEC = 60 * 60 * 6;
    private static final String TAG = "PlacerSDK";

    private static String LAST_CHECK_KEY = "last_geofence_check";
    private static String PENDING_CHECK_KEY = "pending_geofence_check";
     
    /**
     * Static, so every GeofenceChecker instance shares it, and each new constructor overwrites it
     * with whatever is stored in preferences.
     */
    private static Location pendingLocation;

    private final Context context;
    private final com.talsanix.android.GeoService.TimeSource timeSource;
    /**
     * Static and volatile, so all threads and instances see one flag: it is set before a request
     * is queued, and canCheckGeofence refuses while it is true.
     */
    static volatile boolean checkInProgress = false;
    int counter = 0;
    private GeofenceHitHistory helper;

    public GeofenceChecker(Context context, com.talsanix.android.GeoService.TimeSource timeSource) 
    {
        // Both are dereferenced later (preferences, broadcasts, expiry checks), so nulls are
        // rejected up front.
        if (context == null || timeSource == null) {
            throw new IllegalArgumentException("Cannot pass null parameter");
        }
        this.context = context;
        this.timeSource = timeSource;

        // A missing preference means nothing is pending; otherwise the stored JSON is turned back
        // into a Location.
        String json = PersistentData.getStringPref(this.context, PENDING_CHECK_KEY, null);
	    if (json != null) {
	        pendingLocation = LocationGsonBuilder.getGson().fromJson(json, Location.class);
	        PlacerLogger.d(TAG,"Found pending location for geofence check:" + pendingLocation);
	    }
	    else {
	        PlacerLogger.d(TAG,"Found no pending locations for geofence check");
	        pendingLocation = null;
	    }
    }

    /**
     * Clears the shared flag so canCheckGeofence can allow another attempt; neither argument is
     * read.
     */
    static void onGeofenceCheckFailure(GeofenceChecker checker, boolean result) {
        checkInProgress = false;
    }

    static void setIsGeofenceRequestInProgress(boolean checkInProgress) {
        GeofenceChecker.checkInProgress = checkInProgress;
    }
    
    /**
     * Updates memory first and then preferences, so a later constructor restores the same
     * location.
     */
    private void savePendingLocation(Location currentLocation) {

    	PlacerLogger.d(TAG,"Setting pending location for geofence check:" + currentLocation);
    	pendingLocation = currentLocation;
    	
		String json = LocationGsonBuilder.getGson().toJson(pendingLocation, Location.class);
        PersistentData.putStringPref(this.context, PENDING_CHECK_KEY, json);
    }
    
    /**
     * Removes the stored copy as well as the static one, so a new instance does not revive the
     * location.
     */
    final void clearPendingLocation() {
        PersistentData.removePref(this.context, PENDING_CHECK_KEY);
		pendingLocation = null;
    }
    
    private static boolean isCheckInProgress() {
        return checkInProgress;
    }

    public final synchronized void checkPendingLocation() {
    	if (pendingLocation != null) {
    		// Example: a fix stamped 1,000,000 expires at 1,900,000, so a current time of
    		// 1,900,001 drops it, while 1,900,000 still triggers a check.
    		long expiryTime = pendingLocation.getTime() + GEOFENCE_TIMEOUT_MS;
    		
    		if (this.timeSource.currentTime() > expiryTime) {
    			PlacerLogger.w(TAG,"Geofence: Over 15 minutes have passed, dropping pending location: " + pendingLocation);
    			clearPendingLocation();
    		} else {
    			performGeofenceCheck(pendingLocation);
    		}
    	}
    }

    /**
     * The location is saved before anything else, so if the server cannot be reached it stays
     * pending for checkPendingLocation to retry.
     */
    public final synchronized void performGeofenceCheck(Location currentLocation) {
    	PlacerLogger.i(TAG,"Checking geofence with server");

        // set the pending location, the fence check will be performed when
        // server communication is achieved
        savePendingLocation(currentLocation);
        // Returns before the in-progress flag is set, so canCheckGeofence still allows a later
        // attempt.
        if (!GsonObjectRequest.isServerCommuncationAvailable()) {
        	PlacerLogger.e(TAG,"A geofence check was initated before access token obtained");
       		return;
        }

        // Set before queuing so that canCheckGeofence refuses another check until a result clears
        // the flag.
        setIsGeofenceRequestInProgress(true);

        GeofenceRequest request = new GeofenceRequest(currentLocation);

        // The success listener gets this checker and the location; the error listener gets only
        // the checker.
        GsonObjectRequest<GeofenceRequest, GeofenceResponse> gsonObjRequest = new GsonObjectRequest<GeofenceRequest, GeofenceResponse>(
                0,
                request.getRequestUrl(),
                false,
                request,
                GeofenceRequest.class,
                GeofenceResponse.class,
                new MonitorPostListener(this, currentLocation),
                new GeofenceErrorListener(this));

        NetworkRequestQueue.add(gsonObjRequest);
    }

    public final void onGeofenceCheckSuccess(GeofenceResponse response) {
        PlacerLogger.i(TAG, "onGeofenceCheckSuccess()");
        
        // Cleared before the hits are handled, so a later checkPendingLocation cannot resend the
        // same location.
        clearPendingLocation();
        
        if (response.isGeofenceHit()) {
            // One broadcast per hit; a null hit is logged and skipped, so the remaining hits are
            // still sent.
            for (int i = 0; i < response.getGeofenceHitCount(); i++) {
                GeofenceResponse.GeofenceHit hit = response.getGeofenceHit(i);

                Log.d(TAG, "Broadcasting geofence trigger event");
		        // A new intent is built for each hit, so extras from one hit never carry over to
		        // the next.
		        final Intent intentEvent = new Intent("com.talsanix.action.TRIGGER_FIRED");
		        // only the app itself may read where its user is
		        intentEvent.setPackage(context.getPackageName());
		        if (hit != null) {
			        PlacerLogger.i(TAG,
			                  String.format("Geofence %s(%s) hit! pushing notification",
			                                hit.id, hit.tag));
			        intentEvent.putExtra("id", hit.id);
			        intentEvent.putExtra("tag", hit.tag);
			        intentEvent.putExtra("message", hit.push_text);
			        
			        context.sendBroadcast(intentEvent);
			        
		        } else {
		        	Log.e(TAG, "Unable to retrieve geofence hit from response");
		        }
            }
        } else {
        	PlacerLogger.i(TAG, "No Geofence hits");
        }
    }
    
	/**
	 * Returns true only when a location is pending, the device is connected and not roaming, and
	 * no check is running; when offline, the connectivity message is logged and the in-progress
	 * check is never reached.
	 */
	public final synchronized boolean canCheckGeofence() {
		
		boolean result = false;
		
		if (pendingLocation != null) {
			if (!DeviceUtils.isConnectedNotRoaming(context)) {
				PlacerLogger.d("Cannot check geofence with server due to no internet access.");
			} else if (isCheckInProgress()) {
				PlacerLogger.d("Check geofence is currently in progress.");
			} else {
				result = true;
			}
		}
		
		return result;
	}
}
