/*
 * Periodic upload task. When online, it holds the logger lock while it flushes the current log and
 * copies each non-empty log file into a working directory, deleting empty ones. Then, outside the
 * lock, it reads each working file, wraps the text with device info in JSON and sends it to the
 * logging endpoint with a LogUploadCallback. It empties the working directory afterwards and
 * reposts itself with a live-tail, Wi-Fi or mobile interval unless the logger is stopped and live
 * tail is off.
 */
package com.talsanix.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

final class LogUploader implements Runnable {
    public final void run() {
        if (RemoteLogger.isOnline()) {
            File uploadDir = RemoteLogger.getUploadDir();
            synchronized (RemoteLogger.lock) {
                // Flushing first makes the copies include entries still buffered for the current
                // file.
                RemoteLogger.flushLogFile();
                // copy pending log files into the working dir before uploading
                for (File f : RemoteLogger.getLogDir().listFiles(RemoteLogger.logFileFilter)) {
                    // Zero-length files are deleted instead of being copied and uploaded.
                    if (f.length() == 0) {
                        f.delete();
                    } else {
                        FileChannel fis = null;
                        FileChannel fos = null;
                        try {
                            File outputFile = new File(uploadDir, f.getName());
                            outputFile.createNewFile();
                            fis = new FileInputStream(f).getChannel();
                            fos = new FileOutputStream(outputFile).getChannel();
                            // A failed copy is logged and the loop moves on, leaving the original
                            // in the log dir.
                            fos.transferFrom(fis, 0, fis.size());
                        } catch (FileNotFoundException e) {
                            RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not move file to working dir", e);
                        } catch (IOException e) {
                            RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not move file to working dir", e);
                        } finally {
                            RemoteLogger.closeQuietly(fis);
                            RemoteLogger.closeQuietly(fos);
                        }
                    }
                }
            }
            for (File uploadFile : uploadDir.listFiles()) {
                long startUpload = System.currentTimeMillis();
                RandomAccessFile reader = null;
                try {
                    reader = new RandomAccessFile(uploadFile, "r");
                    // The whole file is read into memory, with its length cast to int.
                    byte[] content = new byte[((int) reader.length())];
                    reader.read(content);
                    String logData = new String(content, RemoteLogger.charset);
                    JSONObject post = new JSONObject();
                    // If building the JSON fails, the error is logged and the partly built object
                    // is still sent.
                    try {
                        post.put("device", RemoteLogger.getDeviceInfo()).put("text", logData);
                    } catch (JSONException e) {
                        RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not create log json", e);
                    }
                    // The raw content goes to the callback so it can report the payload size if
                    // the upload fails.
                    RemoteLogger.send("2/sdk/logging/", post.toString().getBytes(RemoteLogger.charset), new LogUploadCallback(this, startUpload, uploadFile, content));
                } catch (IOException e) {
                    RemoteLogger.log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not upload logs", e);
                } finally {
                    RemoteLogger.closeQuietly(reader);
                }
            }
            // Runs once every working file has been handed to send; the callback also deletes the
            // file it was given.
            RemoteLogger.emptyDir(uploadDir);
        } else {
            RemoteLogger.log(PlacerLogger.WARN, "PlacerLoggerOura", "Could not upload logs. Not connected to internet.");
        }
        // Reschedules while the logger is running, or while live tail is active even after a stop.
        if (!RemoteLogger.isStopped() || RemoteLogger.isLiveTailActive()) {
            long delay;
            if (RemoteLogger.isLiveTailActive()) {
                // Live tail takes priority over the network type; the settings hold intervals in
                // seconds, which are converted to milliseconds.
                delay = RemoteLogger.secondsToMillis(RemoteLogger.settings.optDouble("upload_interval_live_tail"));
            } else if (RemoteLogger.isOnWifi()) {
                delay = RemoteLogger.secondsToMillis(RemoteLogger.settings.optDouble("upload_interval_wifi"));
            } else {
                delay = RemoteLogger.secondsToMillis(RemoteLogger.settings.optDouble("upload_interval_wwan"));
            }
            RemoteLogger.handler.postDelayed(RemoteLogger.uploadTask, delay);
        }
    }
}
