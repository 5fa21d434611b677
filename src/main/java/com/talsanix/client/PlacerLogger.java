package com.talsanix.client;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;

/**
 * The SDK's log: each line goes to android.util.Log and, as an entry, to the remote log
 * (RemoteLogger) that is uploaded to the server.
 */
public final class PlacerLogger {
	private static final String TAG = "PlacerSDK";
	static final int VERBOSE = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4;

	private static void log(int level, String tag, String msg) {
		Log.println(level + Log.VERBOSE, tag, String.valueOf(msg));
		RemoteLogger.log(level, tag, msg);
	}

	private static String format(String format, Object... args) {
		try {
			return String.format(format, args);
		} catch (RuntimeException e) {
			return format;
		}
	}

	public static void v(String msg) { log(VERBOSE, TAG, msg); }
	public static void v(String tag, String msg) { log(VERBOSE, tag, msg); }
	public static void v(String tag, String format, Object... args) { log(VERBOSE, tag, format(format, args)); }
	public static void d(String msg) { log(DEBUG, TAG, msg); }
	public static void d(String tag, String msg) { log(DEBUG, tag, msg); }
	public static void d(String tag, String format, Object... args) { log(DEBUG, tag, format(format, args)); }
	public static void i(String msg) { log(INFO, TAG, msg); }
	public static void i(String tag, String msg) { log(INFO, tag, msg); }
	public static void i(String tag, String format, Object... args) { log(INFO, tag, format(format, args)); }
	public static void w(String msg) { log(WARN, TAG, msg); }
	public static void w(String tag, String msg) { log(WARN, tag, msg); }
	public static void w(String tag, String format, Object... args) { log(WARN, tag, format(format, args)); }
	public static void e(String msg) { log(ERROR, TAG, msg); }
	public static void e(String tag, String msg) { log(ERROR, tag, msg); }
	public static void e(String tag, String format, Object... args) { log(ERROR, tag, format(format, args)); }

	public static void e(VolleyError error) {
		e(DeviceUtils.describeError("Network error:", error));
	}

	public static void exception(Exception e) {
		Log.e(TAG, "Exception", e);
		RemoteLogger.log(ERROR, TAG, "Exception", e);
	}

	/** A temporary debug line */
	public static void temp(String msg) {
		log(DEBUG, "TEMP", msg);
	}

	/** True when the PlacerSDK log tag is set to DEBUG (adb shell setprop log.tag.PlacerSDK DEBUG) */
	public static boolean isOn() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/** Uploads the log files to the server now, or at the next scheduled upload */
	public static void flushToServer(boolean now) {
		Handler handler = RemoteLogger.handler;
		if (handler == null) {
			return;
		}
		if (now) {
			handler.removeCallbacks(RemoteLogger.uploadTask);
			handler.post(RemoteLogger.uploadTask);
		} else {
			RemoteLogger.rescheduleUpload();
		}
	}

	/** Uploads the logs whenever the device connects to a Wi-Fi network */
	public static void registerWifiConnectionChange(Context context) {
		context.registerReceiver(new WifiConnectionReceiver(), new IntentFilter("android.net.wifi.supplicant.STATE_CHANGE"));
		d("PlacerLogger.registerWifiConnectionChange: registered");
	}
}
