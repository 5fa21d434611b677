package com.talsanix.client;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.volley.VolleyError;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

final class DeviceUtils {
	private static final String CONFIG_ASSET = "placer_config.json";
	private static final int SIGNAL_TIMEOUT_MS = 30000;

	static String describeError(String prefix, VolleyError error) {
		if (error.networkResponse != null) {
			return prefix + " statusCode=" + error.networkResponse.statusCode + " data=" + new String(error.networkResponse.data);
		}
		return prefix + " " + error.getMessage();
	}

	private static NetworkInfo activeNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	static boolean isConnectedNotRoaming(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && !info.isRoaming();
	}

	static boolean isOnWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The id of the GSM cell the phone is on, or null */
	static String getCellId(Context context) {
		try {
			CellLocation location = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
			return location instanceof GsmCellLocation ? String.valueOf(((GsmCellLocation) location).getCid()) : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The SSID of the Wi-Fi network the device is connected to, or null */
	static String getWifiSsid(Context context) {
		WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return info == null || info.getNetworkId() == -1 ? null : info.getSSID();
	}

	static boolean hasActiveSim(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/** Hands the callback the cell's signal strength in dBm, or calls its timeout when none comes in 30 seconds */
	static void requestSignalStrength(Context context, final SignalStrengthCallback signalCallback) {
		final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				final boolean[] answered = {false};
				final PhoneStateListener listener = new PhoneStateListener() {
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						// 99: the GSM signal is not known, so wait for a known one or the timeout
						if (!answered[0] && signalStrength.getGsmSignalStrength() != 99) {
							answered[0] = true;
							telephony.listen(this, PhoneStateListener.LISTEN_NONE);
							signalCallback.onSignalStrength(-113 + 2 * signalStrength.getGsmSignalStrength());
						}
					}
				};
				telephony.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!answered[0]) {
							answered[0] = true;
							telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
							signalCallback.onCellTimeout();
						}
					}
				}, SIGNAL_TIMEOUT_MS);
			}
		});
	}

	/** The monitor configuration with the switches of the app's assets/placer_config.json, if present */
	static MonitorConfiguration loadConfigFromAssets(Application application) {
		MonitorConfiguration config = MonitorConfiguration.getInstance();
		try (InputStream in = application.getAssets().open(CONFIG_ASSET)) {
			JSONObject monitors = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("monitors");
			for (Iterator<String> names = monitors.keys(); names.hasNext(); ) {
				String name = names.next();
				MonitorType type = MonitorType.parseName(name);
				if (type != null) {
					config.setMonitorEnabled(type, monitors.getBoolean(name));
				}
			}
		} catch (IOException e) {
			PlacerLogger.d("No " + CONFIG_ASSET + " in the app's assets, using the default monitors");
		} catch (org.json.JSONException e) {
			PlacerLogger.e("Could not read " + CONFIG_ASSET + ": " + e.getMessage());
		}
		return config;
	}
}
