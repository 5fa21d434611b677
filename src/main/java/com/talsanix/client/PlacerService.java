package com.talsanix.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.talsanix.android.Store.MonitorStore;
import com.talsanix.android.Store.MonitorStoreImpl;
import com.talsanix.client.comm.CreateUserRequest;
import com.talsanix.client.comm.CreateUserResponse;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.GsonObjectRequest;
import com.talsanix.client.comm.LoginRequest;
import com.talsanix.client.comm.LoginResponse;
import com.talsanix.client.comm.MonitorRequest;
import com.talsanix.client.comm.MonitorResponse;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The SDK's service: it gets a user from the server and logs it in, starts the location
 * monitoring, uploads the stored monitors and answers the app's queries through its binder.
 */
public class PlacerService extends Service {
	static final String ACTION_LOGIN = "com.talsanix.action.LOGIN";
	static final String ACTION_REFRESH_NOTIFICATION = "com.talsanix.action.REFRESH_NOTIFICATION";
	private static final String USER_ID_KEY = "user_id";
	private static final int NOTIFICATION_ID = 914;

	public static boolean enabled = false;
	private static boolean startRequested = false;

	DeviceState deviceState;
	private boolean userCreationInProgress = false;
	private PlacerServiceBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();
		Endpoints.init(this);
		RemoteLogger.start(this);
		PlacerLogger.registerWifiConnectionChange(this);
		ManifestVerifier.verifyManifest(this, MonitorConfiguration.getInstance());
		deviceState = new DeviceState(this);
		binder = new PlacerServiceBinder(this);
		MonitorStats.markServiceStarted();
		PlacerLogger.i("PlacerService created, " + Placer.getVersion());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_LOGIN.equals(action)) {
			connect();
		} else if (ACTION_REFRESH_NOTIFICATION.equals(action)) {
			refreshNotification();
		} else if ("com.talsanix.action.ENABLE_PLACER".equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			binder.start();
		}
		return startRequested ? START_STICKY : START_NOT_STICKY;
	}

	public static void logException(Exception e) {
		PlacerLogger.exception(e);
	}

	/** Reports an event of the SDK's life to the remote log */
	public void sendAnalyticsEvent(String event) {
		PlacerLogger.i("PlacerAnalytics", event);
	}

	/** Asks the service to post or update its notification */
	public static void requestRefreshNotification(Context context) {
		context.startService(new Intent(context, PlacerService.class).setAction(ACTION_REFRESH_NOTIFICATION));
	}

	private void refreshNotification() {
		int waiting = MonitorStoreImpl.getInstance(this).count();
		String status = (GsonObjectRequest.isServerCommuncationAvailable() ? "Logged in" : "Not logged in") + ", " + waiting + " monitors waiting";
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.ic_menu_mylocation)
				.setContentTitle(Placer.getVersion())
				.setContentText(status)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	/** Tries the start-up again later, through the LOGIN alarm */
	void scheduleRestart(boolean soon) {
		AlarmScheduler.getInstance(this).scheduleLoginAlarm(soon ? 60000L : 15 * 60000L);
	}

	/** Creates the user, or logs the stored one in */
	private void connect() {
		if (PersistentData.getStringPref(this, USER_ID_KEY, null) != null) {
			login(this, false);
		} else if (!deviceState.isUserCreationAllowed()) {
			PlacerLogger.w("User creation is disabled for now");
		} else if (!userCreationInProgress) {
			setUserCreationInProgress(this, true);
			CreateUserRequest request = new CreateUserRequest(getPackageName(), PersistentData.getDeviceId(this),
					PersistentData.getInstance(this).getApplicationKey(), Placer.getVersion());
			NetworkRequestQueue.add(new GsonObjectRequest<CreateUserRequest, CreateUserResponse>(1, Endpoints.CREATE_USER, true,
					request, CreateUserRequest.class, CreateUserResponse.class, new CreateUserListener(this), new CreateUserErrorListener(this)));
		}
	}

	void onUserCreated(CreateUserResponse response) {
		setUserCreationInProgress(this, false);
		PersistentData.putStringPref(this, USER_ID_KEY, response.user_id);
		sendAnalyticsEvent("User created: " + response.user_id);
		login(this, true);
	}

	void onLoggedIn(LoginResponse response, boolean notifyUser) {
		GsonObjectRequest.setAccessToken(response.token);
		if (response.user_id != null) {
			PersistentData.putStringPref(this, USER_ID_KEY, response.user_id);
		}
		PlacerLogger.i("Logged in as " + response.user_id);
		PlacerReceiver.getGeofenceChecker(this).checkPendingLocation();
		uploadMonitors(this);
		if (notifyUser) {
			refreshNotification();
		}
	}

	/** Uploads the stored monitors; they are removed once the server has them */
	static void uploadMonitors(final Context context) {
		if (!GsonObjectRequest.isServerCommuncationAvailable()) {
			return;
		}
		final MonitorStore store = MonitorStoreImpl.getInstance(context);
		final List<MonitorJsonEnvelope> monitors = store.fetchUnearmarked(true);
		if (monitors == null) {
			return;
		}
		JSONArray data = new JSONArray();
		for (MonitorJsonEnvelope monitor : monitors) {
			data.put(monitor.toJson());
		}
		String payload;
		try {
			payload = new JSONObject().put("sdk_version", Placer.getVersion()).put("data", data).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		NetworkRequestQueue.add(new GsonObjectRequest<MonitorRequest, MonitorResponse>(1, Endpoints.MONITOR_RPORT, false,
				new MonitorRequest(payload), MonitorRequest.class, MonitorResponse.class,
				new Response.Listener<MonitorResponse>() {
					@Override
					public void onResponse(MonitorResponse response) {
						store.remove(monitors);
						AlarmScheduler.getInstance(context).markReported();
						PlacerLogger.i("Uploaded " + monitors.size() + " monitors");
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						store.clearEarmarks();
						PlacerLogger.e(DeviceUtils.describeError("Monitor upload failed:", error));
					}
				}));
	}

	private static <T> List<T> query(String url, Class<T[]> type) {
		try {
			return Arrays.asList(new GsonObjectRequest<Void, T[]>(0, url, false, null, null, type, null, null).execute());
		} catch (VolleyError e) {
			PlacerLogger.e(DeviceUtils.describeError("Query " + url + " failed:", e));
			return null;
		}
	}

	private static String range(Date from, Date to) {
		return "from=" + from.getTime() + (to != null ? "&to=" + to.getTime() : "");
	}

	static List<VenueInfo> getVenues(PlacerService s, String venueId) {
		return query(Endpoints.VENUES + "?place=" + venueId, VenueInfo[].class);
	}

	static List<Event> getEvents(PlacerService s, String venueId, Date from, Date to, int limit) {
		return query(Endpoints.EVENTS + "?" + range(from, to) + "&limit=" + limit + (venueId != null ? "&place=" + venueId : ""), Event[].class);
	}

	static List<Place> getPlaces(PlacerService s, Date from, Date to, int limit) {
		return query(Endpoints.PLACES + "?" + range(from, to) + "&limit=" + limit, Place[].class);
	}

	/** Start-up: get a user and log it in, then monitor the locations */
	static void startUp(PlacerService s) {
		s.connect();
		LocationToggler.getInstance(s, null);
		AlarmScheduler.getInstance(s).rescheduleAlarms();
	}

	static void setUserCreationInProgress(PlacerService s, boolean inProgress) {
		s.userCreationInProgress = inProgress;
	}

	/** Logs the stored user (or the device's user) in */
	static void login(PlacerService s, boolean notifyUser) {
		LoginRequest request = new LoginRequest(PersistentData.getStringPref(s, USER_ID_KEY, null), PersistentData.getDeviceId(s));
		NetworkRequestQueue.add(new GsonObjectRequest<LoginRequest, LoginResponse>(1, Endpoints.LOGIN, true,
				request, LoginRequest.class, LoginResponse.class, new LoginListener(s, notifyUser), new LoginErrorListener(s)));
	}

	static void setStartRequested(boolean requested) {
		startRequested = requested;
	}

	/** Disables the SDK; the ENABLE_PLACER alarm enables it again in 24 hours */
	static void disable(PlacerService s) {
		s.cleanup();
		AlarmScheduler.getInstance(s).scheduleEnableBroadcast();
		s.stopSelf();
	}

	public static boolean updatePlace(Place place) {
		try {
			new GsonObjectRequest<Place, JsonObject>(1, Endpoints.PLACE_UPDATE, false, place, Place.class, JsonObject.class, null, null).execute();
			return true;
		} catch (VolleyError e) {
			PlacerLogger.e(DeviceUtils.describeError("Place update failed:", e));
			return false;
		}
	}

	/** Stops the monitoring: location requests and alarms off */
	void cleanup() {
		enabled = false;
		startRequested = false;
		PlacerReceiver.unregisterNetwork(this);
		PlacerReceiver.unregisterPassive(this);
		PlacerReceiver.cancelGpsRequests(this);
		PlacerReceiver.getGmsHelper(this).unregisterImmediateLocations();
		AlarmScheduler.reset();
	}
}
