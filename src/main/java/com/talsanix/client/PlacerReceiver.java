package com.talsanix.client;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talsanix.android.GeoService.TimeSource;
import com.talsanix.android.Store.MonitorStoreImpl;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

/**
 * Receives the device's locations, the SDK's alarms and the system's boot and connectivity
 * broadcasts, and owns the location requests made through GmsLocationHelper.
 */
public class PlacerReceiver extends BroadcastReceiver {
	static final String ACTION_LOCATION_CHANGE = "com.talsanix.action.LOCATION_CHANGE";
	static final String ACTION_LOCATION_CHANGE_PASSIVE = "com.talsanix.action.LOCATION_CHANGE_PASSIVE";
	static final String ACTION_LOCATION_CHANGE_OWN_GPS = "com.talsanix.action.LOCATION_CHANGE_OWN_GPS";
	static final String ACTION_LOCATION_IMMEDIATE = "com.talsanix.action.LOCATION_IMMEDIATE";
	static final String ACTION_TIMER_TRIGGER = "com.talsanix.action.TIMER_TRIGGER";
	static final String ACTION_CANCEL_GPS = "com.talsanix.action.CANCEL_GPS";
	static final String ACTION_ENABLE_PLACER = "com.talsanix.action.ENABLE_PLACER";
	/** how long after the last upload the heartbeat uploads the stored monitors */
	private static final long REPORT_INTERVAL_MS = 30 * 60 * 1000;
	private static final TimeSource clock = new TimeSource() {
		@Override
		public long currentTime() {
			return System.currentTimeMillis();
		}
	};

	public static boolean gmsUnavailable = false;
	public static boolean gmsRetryAllowed = true;
	public static boolean gmsConnected = false;
	public static long lastGmsRetryTime = 0;
	private static GmsLocationHelper gmsHelper;
	private static GeofenceChecker geofenceChecker;
	private static boolean networkUpdatesActive = false;

	static void setGmsRetryAllowed(boolean retryAllowed) {
		gmsRetryAllowed = retryAllowed;
	}

	static void setGmsConnected(boolean connected) {
		gmsConnected = connected;
	}

	static synchronized GmsLocationHelper getGmsHelper(Context context) {
		if (gmsHelper == null) {
			gmsHelper = GmsLocationHelper.create(context.getApplicationContext(), new GmsConnectionListener2());
		}
		return gmsHelper;
	}

	static synchronized GeofenceChecker getGeofenceChecker(Context context) {
		if (geofenceChecker == null) {
			geofenceChecker = new GeofenceChecker(context.getApplicationContext(), clock);
		}
		return geofenceChecker;
	}

	/** Requests the passive and network locations */
	public static void register(Context context) {
		getGmsHelper(context).requestLocationUpdates();
		networkUpdatesActive = true;
	}

	public static void refreshLocationRequest(Context context) {
		register(context);
	}

	public static void unregisterPassive(Context context) {
		getGmsHelper(context).unregisterPassiveLocations();
	}

	public static void unregisterNetwork(Context context) {
		getGmsHelper(context).unregisterNetworkLocations();
		networkUpdatesActive = false;
	}

	public static boolean isNetworkUpdatesActive() {
		return networkUpdatesActive;
	}

	private static PendingIntent ownGpsIntent(Context context) {
		Intent intent = new Intent(ACTION_LOCATION_CHANGE_OWN_GPS);
		intent.setClassName(context, PlacerReceiver.class.getName());
		return PendingIntent.getBroadcast(context, 0x3c, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Requests GPS locations of the SDK's own; false if GPS can't be had */
	public static boolean requestGpsLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return false;
			}
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ownGpsIntent(context));
			return true;
		} catch (SecurityException e) {
			PlacerLogger.w("No permission for GPS locations");
			return false;
		}
	}

	public static void cancelGpsRequests(Context context) {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(ownGpsIntent(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		PlacerLogger.d("PlacerReceiver.onReceive: " + action);
		Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		if (ACTION_LOCATION_CHANGE.equals(action) || ACTION_LOCATION_CHANGE_PASSIVE.equals(action) || ACTION_LOCATION_CHANGE_OWN_GPS.equals(action)) {
			if (location != null) {
				onLocation(context, action, location);
			}
		} else if (ACTION_LOCATION_IMMEDIATE.equals(action)) {
			if (location != null) {
				InteractiveLocationHandler.getInstance(context, clock).reportImmediateLocation(location, context);
			}
		} else if (ACTION_TIMER_TRIGGER.equals(action)) {
			onTimer(context);
		} else if (ACTION_CANCEL_GPS.equals(action)) {
			cancelGpsRequests(context);
		} else if (ACTION_ENABLE_PLACER.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (Placer.isActive(context)) {
				context.startService(new Intent(context, PlacerService.class).setAction(action));
			}
		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			if (Placer.isActive(context) && DeviceUtils.isConnectedNotRoaming(context)) {
				checkPendingGeofence(context);
				PlacerService.uploadMonitors(context);
			}
		}
	}

	private static void onLocation(Context context, String action, Location location) {
		LocationToggler toggler = LocationToggler.getInstance(context, null);
		// the geofence rules compare the location with the earlier ones in the toggler's buffer
		if (GeofenceHandler.getInstance(context).evaluateLocation(location, toggler.getLocationsBuffer()) == LocationDecision.REPORT) {
			getGeofenceChecker(context).performGeofenceCheck(location);
		}
		int result = toggler.onLocation(action, location, location.getTime());
		if (result != LocationResult.LOCATION_IGNORED) {
			MonitorStoreImpl.getInstance(context).store(new MonitorJsonEnvelope(System.currentTimeMillis(), MonitorType.GeoData, new LocationJson(location).toJson()));
		}
		if (result == LocationResult.LOCATION_REPORTED) {
			PlacerService.uploadMonitors(context);
		}
	}

	private static void checkPendingGeofence(Context context) {
		GeofenceChecker checker = getGeofenceChecker(context);
		if (checker.canCheckGeofence()) {
			checker.checkPendingLocation();
		}
	}

	/** The heartbeat alarm */
	private static void onTimer(Context context) {
		boolean staticStatusChanged = LocationToggler.getInstance(context, null).heartbeat();
		AlarmScheduler scheduler = AlarmScheduler.getInstance(context);
		scheduler.rescheduleAlarms();
		checkPendingGeofence(context);
		if (staticStatusChanged || scheduler.getTimeSinceReport() > REPORT_INTERVAL_MS) {
			PlacerService.uploadMonitors(context);
		}
	}
}
