package com.talsanix.client;

import android.location.Location;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talsanix.client.comm.GeofenceResponse;

import java.util.Date;

public class MonitorPostListener implements Response.Listener<GeofenceResponse> {

    private GeofenceChecker manager;
    private Location location;

    MonitorPostListener(GeofenceChecker manager, Location location) {
        this.manager = manager;
        this.location = location;
    }

    public MonitorPostListener() {
    }

    /**
     * serializeNulls writes null fields explicitly instead of omitting them.
     */
    public static Gson createGson() {
        return new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .serializeNulls()
            .registerTypeAdapter(Date.class, new DateAdapter())
            .create();
    }

    /**
     * Resetting the counter ends the three-strike sequence counted in GeofenceErrorListener. The
     * flag is cleared only after the manager has handled the response.
     */
    private void handleMonitorResponse(GeofenceResponse response) {
        PlacerLogger.d("postMonitorsToServerWithLogin() sucess");
        manager.onGeofenceCheckSuccess(response);
        manager.counter = 0;
        manager.setIsGeofenceRequestInProgress(false);
    }

    @Override
    public final void onResponse(GeofenceResponse response) {
        handleMonitorResponse(response);
    }
}
