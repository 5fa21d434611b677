package com.talsanix.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.GsonObjectRequest;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.comm.UserInfoRequest;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** The app's side of the SDK: it starts and binds PlacerService and passes Placer's calls to it */
final class PlacerClient implements IPlacerDebug {
	private static final int MAX_ENTRIES = 9999;
	private final Context context;
	private RemotePlacerService service;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = RemotePlacerServiceStub.asInterface(binder);
			try {
				service.start();
			} catch (RemoteException e) {
				PlacerService.logException(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	PlacerClient(Context context, String userId) {
		this.context = context.getApplicationContext();
		if (userId != null) {
			PersistentData.getInstance(this.context).setApplicationKey(userId);
		}
		startPlacerService();
		this.context.bindService(new Intent(this.context, PlacerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	final void startPlacerService() {
		context.startService(new Intent(context, PlacerService.class));
	}

	final void shutdown() {
		try {
			if (service != null) {
				service.stop();
			}
		} catch (RemoteException e) {
			PlacerService.logException(e);
		}
		context.unbindService(connection);
		context.stopService(new Intent(context, PlacerService.class));
		service = null;
	}

	private boolean isBound() {
		if (service == null) {
			PlacerLogger.e("PlacerClient: the service is not bound yet");
		}
		return service != null;
	}

	final List<Event> queryEvents(String placeId, Date from, Date to) {
		try {
			if (!isBound()) return null;
			long end = to != null ? to.getTime() : -1;
			return placeId == null ? service.getEvents(from.getTime(), end) : service.getVenueEvents(placeId, from.getTime(), end);
		} catch (RemoteException e) {
			PlacerService.logException(e);
			return null;
		}
	}

	final List<Place> queryPlaces(Date from, Date to) {
		try {
			return isBound() ? service.getNearbyPlaces(from.getTime(), to != null ? to.getTime() : -1, MAX_ENTRIES) : null;
		} catch (RemoteException e) {
			PlacerService.logException(e);
			return null;
		}
	}

	final List<VenueInfo> queryVenues(String venueId) {
		try {
			return isBound() ? service.getVenueInfo(venueId) : null;
		} catch (RemoteException e) {
			PlacerService.logException(e);
			return null;
		}
	}

	final boolean savePlace(Place place) {
		try {
			return isBound() && service.savePlace(place);
		} catch (RemoteException e) {
			PlacerService.logException(e);
			return false;
		}
	}

	/** Sends the app's information about its user */
	final void sendData(Map<String, String> info) {
		sendUserInfo(new UserInfoRequest(null, info));
	}

	/** Stores the app's key for its user and sends it */
	final void setAppKey(String key) {
		PersistentData.getInstance(context).setApplicationKey(key);
		sendUserInfo(new UserInfoRequest(key, null));
	}

	private void sendUserInfo(UserInfoRequest request) {
		NetworkRequestQueue.add(new GsonObjectRequest<UserInfoRequest, JsonObject>(1, Endpoints.USER_INFO, false, request,
				UserInfoRequest.class, JsonObject.class,
				new Response.Listener<JsonObject>() {
					@Override
					public void onResponse(JsonObject response) {
						PlacerLogger.d("User info sent");
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						PlacerLogger.e(DeviceUtils.describeError("User info not sent:", error));
					}
				}));
	}

	/** Asks for immediate high-accuracy locations */
	final void startInteractive() {
		PlacerReceiver.getGmsHelper(context).requestImmediateLocation();
	}

	final void stopInteractive() {
		PlacerReceiver.getGmsHelper(context).unregisterImmediateLocations();
	}
}
