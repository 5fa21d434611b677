/*
 * Completes one log-file upload. It deletes the matching cached log on a 200 or a 404, logs any
 * other status with the elapsed time, and deletes the uploaded working copy on every status.
 */
package com.talsanix.client;

import java.io.File;

import org.json.JSONObject;

final class LogUploadCallback implements JsonCallback {
    private File logFile;
    private byte[] payload;
    private LogUploader owner;
    private long startMillis;

    LogUploadCallback(LogUploader owner, long startMillis, File logFile, byte[] payload) {
        this.startMillis = startMillis;
        this.logFile = logFile;
        this.payload = payload;
    }

    @Override
    public final void onResponse(int statusCode, JSONObject response, Exception error) {
        long endMillis = System.currentTimeMillis();
        // Elapsed time in seconds; for example 1500 ms becomes 1.5, which is logged to three
        // decimals.
        double elapsed = (endMillis - this.startMillis) / 1000.0d;
        // The cached file in the log dir has the same name as the uploaded file in the working
        // dir.
        File cacheFile = new File(RemoteLogger.getLogDir(), this.logFile.getName());
        if (statusCode == 200) {
            cacheFile.delete();
        } else if (statusCode == 404) {
            RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Invalid channel key.", new ParamMap().putDouble("time", elapsed, 3).put("status", statusCode));
            cacheFile.delete();
        } else {
            // On failure the cached copy is kept, so the next upload run copies it into the
            // working dir again; when error is null, response is read for its "error" text.
            String message = error != null ? error.getMessage() : response.optString("error");
            RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not upload logs.", new ParamMap().putDouble("time", elapsed, 3).put("error", message).put("size", this.payload.length).put("status", statusCode));
        }
        // The working copy is removed whatever the status, including on failure.
        this.logFile.delete();
    }
}
