/*
 * Periodic task that, when online, requests the logging settings with device info and a version as
 * query parameters and hands the result to SettingsResponseHandler. It reposts itself after the
 * "expiration" setting unless the logger is stopped.
 */
package com.talsanix.client;

import android.net.Uri;

import java.util.Iterator;

import org.json.JSONObject;

final class SettingsUpdater implements Runnable {
    public final void run() {
        if (RemoteLogger.isOnline()) {
            long time = System.currentTimeMillis();
            Uri.Builder b = new Uri.Builder().path("2/sdk/logging/settings");
            JSONObject params = RemoteLogger.getDeviceInfo();
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                // Each device-info value is sent in its string form; for example the number 5
                // becomes "5".
                b.appendQueryParameter(key, params.opt(key).toString());
            }
            b.appendQueryParameter("version", "2.7.1");
            // No body is sent; the start time lets the handler work out the elapsed seconds.
            RemoteLogger.send(b.build().toString(), null, new SettingsResponseHandler(this, time));
        } else {
            RemoteLogger.log(PlacerLogger.WARN, "PlacerLoggerOura", "Could not update settings. Not connected to the internet.");
        }
        // Reposting happens even when offline, so the update is tried again after the same
        // interval.
        if (!RemoteLogger.isStopped()) {
            RemoteLogger.handler.postDelayed(RemoteLogger.settingsUpdateTask, RemoteLogger.secondsToMillis(RemoteLogger.settings.optDouble("expiration")));
        }
    }
}
