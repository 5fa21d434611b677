/*
 * Applies a settings response. On a 200, each top-level key of the response is copied into the
 * logger's settings under the lock, and the settings are saved and applied. Then the upload and
 * settings timers are rescheduled and onSettingsChanged is called. Any other status is only logged
 * with the elapsed time, status and error text.
 */
package com.talsanix.client;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsResponseHandler implements JsonCallback {
    private long startMillis;

    /**
     * The updater argument is not kept; only the start time is needed.
     */
    SettingsResponseHandler(SettingsUpdater updater, long startMillis) {
        this.startMillis = startMillis;
    }

    @Override
    public final void onResponse(int statusCode, JSONObject response, Exception error) {
        long endMillis = System.currentTimeMillis();
        double elapsed = (endMillis - this.startMillis) / 1000.0d;
        if (statusCode == 200) {
            Iterator<String> keys = response.keys();
            synchronized (RemoteLogger.lock) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object opt = response.opt(key);
                    try {
                        // Keys are merged into the existing settings, so keys absent from the
                        // response keep their old values.
                        RemoteLogger.settings.put(key, opt);
                    } catch (JSONException e) {
                        RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not set settings.", e);
                    }
                }
                RemoteLogger.saveSettings();
                RemoteLogger.applySettings();
            }
            // Rescheduling happens after the lock is released and after the new settings have been
            // applied.
            RemoteLogger.rescheduleUpload();
            RemoteLogger.rescheduleSettingsUpdate();
            RemoteLogger.onSettingsChanged();
            return;
        }
        // When error is null, the response is read for its "error" text.
        String message = error != null ? error.getMessage() : response.optString("error");
        RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not retrieve settings.", new ParamMap().putDouble("time", elapsed, 3).put("error", message).put("status", statusCode));
    }
}
