/*
 * Sends one location on demand to the monitor endpoint as a one-entry geo-data payload, then
 * broadcasts that it did so. A lazily created singleton is restored from JSON state kept in
 * preferences, or built fresh when no state is stored or parsing fails. Callers go through
 * reportImmediateLocation, which drops null locations, calls made before server access exists and
 * calls made while the static in-progress flag is set. It tags the location's extras and hands it
 * to report, which raises that flag before queueing a POST.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.talsanix.android.GeoService.TimeSource;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.GsonObjectRequest;
import com.talsanix.client.comm.MonitorRequest;
import com.talsanix.client.comm.MonitorResponse;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.entities.LocationGsonBuilder;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveLocationHandler {

	/**
	 * Static and volatile so every thread sees the same flag; report sets it, and
	 * reportImmediateLocation turns calls away while it is true.
	 */
	static volatile boolean reportInProgress = false;
	private TimeSource callback;
	private static final int TIMEOUT_MS = 1 * 60000;
	private static final String STATE_KEY = "interactive_location_handler_state";
	private static InteractiveLocationHandler instance = null;
	/**
	 * Marked transient, and getInstance assigns it from the caller after the stored state is
	 * parsed.
	 */
	transient Context context;

	private InteractiveLocationHandler(final Context context, final TimeSource callback) {
		this.context = context;
	}

	/**
	 * Creates the instance on the first call only; later calls ignore both arguments, so the first
	 * caller's context stays in use.
	 */
	public static InteractiveLocationHandler getInstance(final Context context, final TimeSource callback) {
		if (instance == null) {
			String json = PersistentData.getStringPref(context, STATE_KEY, null);
			if (json == null) {
				instance = new InteractiveLocationHandler(context, callback);
			} else {
				try {
					PlacerLogger.i("PlacerSDK", String.format("Loading interactive location handler from state: %s", json));
					// If the stored JSON cannot be parsed, the catch below logs the error and
					// builds a new instance instead.
					instance = LocationGsonBuilder.getGson().fromJson(json, InteractiveLocationHandler.class);
					instance.context = context;

					PlacerLogger.i("PlacerSDK", "Interactive location handler initialized successfully");
				} catch (Exception e) {
					PlacerService.logException(e);
					instance = new InteractiveLocationHandler(context, callback);
				}
			}
		}
		return instance;
	}


	private static void setReportInProgress(final boolean state) {
		reportInProgress = state;
	}

	private static boolean isReportInProgress() {
		return reportInProgress;
	}

	/**
	 * Synchronized on the instance, so two reports through it do not build and queue requests at
	 * the same time.
	 */
	private synchronized void report(final Location location, final Context context) {
		PlacerLogger.d("InteractiveLocationHandler.report enter");

		// Raised before any other work so that further calls to reportImmediateLocation are turned
		// away while this one runs.
		setReportInProgress(true);

		final LocationJson locationJson = new LocationJson(location);
		// The envelope is stamped with the current wall-clock time, not with the location's own
		// fix time.
		final MonitorJsonEnvelope envelope = new MonitorJsonEnvelope(System.currentTimeMillis(), MonitorType.GeoData, locationJson.toJson());
		final JSONArray payloadArray = new JSONArray();
		payloadArray.put(envelope.toJson());

		// The body takes the form {"sdk_version": <version>, "data": [<envelope>]}, with exactly
		// one envelope in the array.
		final JSONObject payloadJson = new JSONObject();
		try {
			payloadJson.put("sdk_version", Placer.getVersion());
			payloadJson.put("data", payloadArray);
		} catch (final JSONException e) {
			PlacerLogger.d("InteractiveLocationHandler.report JSON error!");
			e.printStackTrace();
			return;
		}

		// Both listeners receive this handler; the broadcast below follows the queue call directly
		// and does not wait for either listener.
		final MonitorRequest monitorRequest = new MonitorRequest(payloadJson.toString());

		// queue the request (method 1 = POST)
		NetworkRequestQueue.add(new GsonObjectRequest<MonitorRequest, MonitorResponse>(
				1,
				Endpoints.MONITOR_RPORT,
				false,
				monitorRequest,
				MonitorRequest.class,
				MonitorResponse.class,
				new ReportSuccessListener(this),
				new ReportErrorListener(this)));

		// send broadcast
		context.sendBroadcast(new Intent("com.talsanix.lifestats.INTERACTIVE_LOCATION_RCVD"));
		PlacerLogger.d("InteractiveLocationHandler.report send broadcast: com.talsanix.lifestats.INTERACTIVE_LOCATION_RCVD");

	}

	/**
	 * Each failed precondition only logs and returns, so nothing is sent and the in-progress flag
	 * is left as it was.
	 */
	public final void reportImmediateLocation(final Location location, final Context context) {
		if(null == location) {
			PlacerLogger.e("reportImmediateLocToServer: ERROR null location");
			return;
		}

		if (false == GsonObjectRequest.isServerCommuncationAvailable()) {
			PlacerLogger.e("reportImmediateLocToServer: Tried to send interactive location before access token obtained");
			return;
		}

		// don't report if report in progress
		if(InteractiveLocationHandler.isReportInProgress()) {
			PlacerLogger.e("reportImmediateLocToServer: report already in progress");
			return;
		}

		// getExtras may return null; a new bundle is then created and attached, while an existing
		// bundle is edited in place and needs no setExtras.
		Bundle extras = location.getExtras();
		boolean set = true;
		if(null == extras) {
			extras = new Bundle();
			set = false;
		}
		extras.putBoolean("is_static", true);
		extras.putBoolean("is_interactive", true);

		if(!set) {
			location.setExtras(extras);
		}

		// send the report
		report(location, context);
	}
}
