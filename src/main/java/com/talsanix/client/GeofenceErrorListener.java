package com.talsanix.client;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class GeofenceErrorListener implements Response.ErrorListener {

    private static String DEBUG_TAG = "PlacerDebug";
    private GeofenceChecker manager;

    GeofenceErrorListener(GeofenceChecker manager) {
        this.manager = manager;
    }

    GeofenceErrorListener() {
    }

    @SuppressWarnings("unused")
    private static void logClientMessage(ContextHolder contextHolder, String newApplicationKey) {
        if (contextHolder != null) {
            PersistentData persistentData = PersistentData.getInstance(contextHolder.getContext());
            persistentData.setApplicationKey(newApplicationKey);
        }
    }

    @SuppressWarnings("unused")
    private static void toggleReceiver(ContextHolder contextHolder, boolean registerReceiver) {
        if (contextHolder != null) {
            if (registerReceiver) {
                PlacerReceiver.register(contextHolder.getContext());
            } else {
                PlacerReceiver.unregisterPassive(contextHolder.getContext());
            }
        }
    }

    @SuppressWarnings("unused")
    private static void setComponentEnabled(ContextHolder contextHolder, boolean setEnabled) {
        if (contextHolder != null) {
            // DONT_KILL_APP keeps the app process running while the receiver is toggled. The state
            // is read back only for logging, and states other than enabled or disabled are not
            // logged.
            ComponentName mReceiver = new ComponentName(contextHolder.getContext(), PlacerReceiver.class);
            if (setEnabled) {
                contextHolder.getContext().getPackageManager().setComponentEnabledSetting(
                        mReceiver,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);

            } else {
                contextHolder.getContext().getPackageManager().setComponentEnabledSetting(
                        mReceiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            int newState = contextHolder.getContext().getPackageManager().getComponentEnabledSetting(mReceiver);
            if (newState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                PlacerLogger.d(DEBUG_TAG, "receiver is enabled");
            } else if (newState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                PlacerLogger.d(DEBUG_TAG, "receiver is disabled");
            }
        }
    }

    /**
     * Requires the constructor that takes a manager, because every call dereferences it.
     */
    @Override
    public final void onErrorResponse(VolleyError error) {
        String errorMsg = DeviceUtils.describeError("geofenceError:", error);
        PlacerLogger.e(errorMsg);
        PlacerLogger.i("PlacerSDK", "Failed to check location geofence with server");
        // The in-progress flag is cleared first so that a new request can start after this
        // failure.
        manager.setIsGeofenceRequestInProgress(false);
        // The counter is reset to 0 only by MonitorPostListener on success, so it counts
        // consecutive failures.
        manager.counter++;


        // From the third consecutive failure on, each further failure clears the pending location
        // again.
        if (manager.counter >= 3) {
            PlacerLogger.i("PlacerSDK", "Strike 3 geofence failure");
            // clear pending location
            manager.clearPendingLocation();
        }
    }
}
