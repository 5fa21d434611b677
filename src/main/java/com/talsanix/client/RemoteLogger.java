package com.talsanix.client;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.talsanix.client.comm.NetworkRequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The logging core: entries are queued, written by EventQueueFlusher to the current log file on a
 * background handler, and the finished files are uploaded by LogUploader with the settings that
 * SettingsUpdater fetches from the server.
 */
final class RemoteLogger {
	static final Object lock = new Object();
	static final List<LocationRecord> pendingEntries = new ArrayList<LocationRecord>();
	static final Charset charset = Charset.forName("UTF-8");
	static final String[] levelNames = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"};
	static final LogUploader uploadTask = new LogUploader();
	static final SettingsUpdater settingsUpdateTask = new SettingsUpdater();
	static final SettingsFileFilter logFileFilter = new SettingsFileFilter((byte) 0);
	static com.android.pvolley.toolbox.p callback;
	static volatile Handler handler;
	static JSONObject settings = defaultSettings();
	/** the log file being written */
	static File currentFile;
	/** the folder the finished log files are copied to for their upload */
	static File uploadDir;

	private static final EventQueueFlusher flusher = new EventQueueFlusher();
	private static Context context;
	private static File logDir;
	private static int minLevel;

	private static JSONObject defaultSettings() {
		try {
			return new JSONObject()
					.put("level", PlacerLogger.VERBOSE)
					.put("live_tail", false)
					.put("upload_interval_live_tail", 30)
					.put("upload_interval_wifi", 900)
					.put("upload_interval_wwan", 3600)
					.put("expiration", 86400);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the remote log with the service's context; later calls do nothing */
	static synchronized void start(Context ctx) {
		if (context != null) {
			return;
		}
		context = ctx.getApplicationContext();
		logDir = new File(context.getFilesDir(), "placer_logs");
		logDir.mkdirs();
		currentFile = new File(logDir, "current.log");
		uploadDir = new File(logDir, "upload");
		File saved = new File(logDir, "settings.json");
		if (saved.exists()) {
			try {
				JSONObject json = new JSONObject(new String(readFile(saved), charset));
				for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
					String key = keys.next();
					settings.put(key, json.get(key));
				}
			} catch (IOException | JSONException e) {
				log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not read saved settings.", e);
			}
		}
		applySettings();
		HandlerThread thread = new HandlerThread("PlacerLogger");
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(flusher);
		handler.post(settingsUpdateTask);
		rescheduleUpload();
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return in.readAllBytes();
		} finally {
			closeQuietly(in);
		}
	}

	static File getLogDir() {
		return logDir;
	}

	static Context getContext() {
		return context;
	}

	static JSONObject getDeviceInfo() {
		try {
			return new JSONObject()
					.put("app", context.getPackageName())
					.put("device", PersistentData.getDeviceId(context))
					.put("sdk", Placer.getVersion())
					.put("os", Build.VERSION.RELEASE)
					.put("model", Build.MODEL);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes the current log file: it is uploaded with the others */
	static void flushLogFile() {
		if (currentFile.length() > 0) {
			try {
				currentFile.renameTo(File.createTempFile("log-" + System.currentTimeMillis() + "-", ".txt", logDir));
			} catch (IOException e) {
				Log.e("PlacerLoggerOura", "Could not close the log file", e);
			}
		}
	}

	static boolean isStopped() {
		return context == null;
	}

	static boolean isLiveTailActive() {
		return settings.optBoolean("live_tail");
	}

	static void restartTasks() {
		rescheduleUpload();
		rescheduleSettingsUpdate();
	}

	static void saveSettings() {
		try {
			OutputStream out = new FileOutputStream(new File(logDir, "settings.json"));
			try {
				out.write(settings.toString().getBytes(charset));
			} finally {
				closeQuietly(out);
			}
		} catch (IOException e) {
			log(PlacerLogger.ERROR, "PlacerLoggerOura", "Could not save settings.", e);
		}
	}

	static void applySettings() {
		minLevel = settings.optInt("level");
	}

	static void rescheduleUpload() {
		handler.removeCallbacks(uploadTask);
		if (!isStopped() || isLiveTailActive()) {
			String interval = isLiveTailActive() ? "upload_interval_live_tail" : isOnWifi() ? "upload_interval_wifi" : "upload_interval_wwan";
			handler.postDelayed(uploadTask, secondsToMillis(settings.optDouble(interval)));
		}
	}

	static void rescheduleSettingsUpdate() {
		handler.removeCallbacks(settingsUpdateTask);
		if (!isStopped()) {
			handler.postDelayed(settingsUpdateTask, secondsToMillis(settings.optDouble("expiration")));
		}
	}

	static long secondsToMillis(double seconds) {
		return (long) (seconds * 1000);
	}

	private static void queue(int level, String tag, String msg, String extra) {
		if (level < minLevel) {
			return;
		}
		synchronized (lock) {
			pendingEntries.add(new LocationRecord(null, Thread.currentThread().getName(), System.currentTimeMillis(), level, msg, extra, tag, (byte) 0));
		}
		Handler h = handler;
		if (h != null) {
			h.removeCallbacks(flusher);
			h.post(flusher);
		}
	}

	static void log(int level, String tag, String msg) {
		queue(level, tag, msg, null);
	}

	static void log(int level, String tag, String msg, ParamMap params) {
		queue(level, tag, msg, params.toString());
	}

	static void log(int level, String tag, String msg, Throwable error) {
		queue(level, tag, msg, Log.getStackTraceString(error));
	}

	/** Appends the entry to the current log file */
	static void writeEntry(LocationRecord entry) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(currentFile, true);
			out.write((entry.describe() + "\n").getBytes(charset));
		} catch (IOException e) {
			Log.e("PlacerLoggerOura", "Could not write the log file", e);
		} finally {
			closeQuietly(out);
		}
	}

	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Empties the upload folder */
	static void emptyDir(File dir) {
		for (File f : dir.listFiles()) {
			f.delete();
		}
	}

	/** Sends to the server, a POST with a body, else a GET; the callback gets the status and the answer's JSON, or the exception */
	static void send(String path, byte[] body, JsonCallback callback) {
		NetworkResponse answer;
		try {
			answer = NetworkRequestQueue.send(path, body, null);
		} catch (VolleyError e) {
			callback.onResponse(-1, null, e);
			return;
		}
		String text = new String(answer.data, charset);
		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			json = new JSONObject(Collections.singletonMap("error", text));
		}
		callback.onResponse(answer.statusCode, json, null);
	}

	/** The upload folder */
	static File getUploadDir() {
		uploadDir.mkdirs();
		return uploadDir;
	}

	static boolean isOnline() {
		return DeviceUtils.isConnectedNotRoaming(context);
	}

	/** New settings came: restart the tasks with them */
	static void onSettingsChanged() {
		handler.post(new PeriodicSyncTask());
	}

	static boolean isOnWifi() {
		return DeviceUtils.isOnWifi(context);
	}
}
