package com.talsanix.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Owns one GoogleApiClient and the fused location requests made on it. A request field is set when
 * its updates are requested and cleared when they are removed or the client fails; while it is
 * set, no second request of that kind is made.
 */
public final class GmsLocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private LocationRequest passiveRequest;
	private LocationRequest networkRequest;
	private LocationRequest immediateRequest;
	private LocationRequest spareRequest;
	private Context context;
	private GoogleApiClient apiClient;
	private GmsConnectionListener listener;

	private GmsLocationHelper(Context context, GmsConnectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * A PendingIntent is matched by its intent and request code, so removeLocationUpdates can
	 * rebuild the same one to cancel what was registered; FLAG_UPDATE_CURRENT reuses the existing
	 * one.
	 */
	private PendingIntent createBroadcastIntent(String action, int requestCode) {
		Intent intent = new Intent(action);
		intent.setClassName(context, PlacerReceiver.class.getName());
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static GmsLocationHelper create(Context context, GmsConnectionListener listener) {
		return new GmsLocationHelper(context, listener);
	}

	private PendingIntent getLocationChangeIntent() {
		return createBroadcastIntent("com.talsanix.action.LOCATION_CHANGE", 0x28);
	}

	private PendingIntent getPassiveIntent() {
		return createBroadcastIntent("com.talsanix.action.LOCATION_CHANGE_PASSIVE", 0x50);
	}

	private PendingIntent getImmediateIntent() {
		return createBroadcastIntent("com.talsanix.action.LOCATION_IMMEDIATE", 0x32);
	}

	/**
	 * Passive updates cost no power of their own: they arrive only when some other client gets a
	 * fix, at most every 180000 ms (3 minutes), and after 10 m of movement.
	 */
	private void registerPassiveLocations() {
		if (passiveRequest == null) {
			PlacerLogger.d("registering GMS passive locations");
			passiveRequest = LocationRequest.create();
			passiveRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
			passiveRequest.setInterval(3 * 60 * 1000);
			passiveRequest.setFastestInterval(3 * 60 * 1000);
			passiveRequest.setSmallestDisplacement(10);
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, passiveRequest, getPassiveIntent());
		}
	}

	/**
	 * One balanced-power fix: setNumUpdates(1) ends the request after one location, and the 60000
	 * ms expiry ends it if none arrives. networkRequest stays set afterwards, so no new fix is
	 * requested until unregisterNetworkLocations clears it.
	 */
	private void registerNetworkLocations() {
		if (networkRequest == null) {
			PlacerLogger.d("registering GMS network locations");
			networkRequest = LocationRequest.create();
			networkRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			networkRequest.setInterval(20);
			// we let GMS manage the spacing between locations
			networkRequest.setSmallestDisplacement(0);
			// we don't want to poll too fast
			networkRequest.setFastestInterval(60 * 1000);
			networkRequest.setNumUpdates(1);
			networkRequest.setExpirationDuration(1 * 60 * 1000);
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, networkRequest, getLocationChangeIntent());
		}
	}

	/**
	 * On first use this only builds and connects the client; onConnected then registers both
	 * requests. A call while still connecting is dropped, since onConnected registers them anyway.
	 */
	public void requestLocationUpdates() {

		PlacerLogger.d("PlacerGmsLocationHelper.requestLocationUpdates()");

		if (apiClient == null) {
			PlacerLogger.d("Creating a new Google API client");

			apiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			// connect() returns before the connection exists; no request can be made until
			// onConnected.
			apiClient.connect();
		} else {
			if (apiClient.isConnected()) {
				registerNetworkLocations();
				registerPassiveLocations();
			} else if (apiClient.isConnecting()) {
				PlacerLogger.d("Requested another location while connecting to play services");
			} else {
				PlacerLogger.d("Not connected to GoogleAPI, connecting");
				apiClient.connect();
			}
		}
	}

	/**
	 * Removal must go through the client the updates were requested on; nothing happens if no
	 * passive request is recorded.
	 */
	public void unregisterPassiveLocations() {
		if (apiClient != null && passiveRequest != null) {
			PlacerLogger.d("removing GMS passive requests");
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, getPassiveIntent());
			passiveRequest = null;
		}
	}

	public void unregisterNetworkLocations() {
		if (apiClient != null && networkRequest != null) {
			PlacerLogger.d("removing GMS network requests");
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, getLocationChangeIntent());
			networkRequest = null;
		}
	}

	public void unregisterImmediateLocations() {
		PlacerLogger.d("PlacerGMSLocationHelper unregisterImmediateLocations enter");
		if (apiClient != null && immediateRequest != null) {
			PlacerLogger.d("removing GMS immediate requests");
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, getImmediateIntent());
			immediateRequest = null;
		}
	}

	/**
	 * Unlike requestLocationUpdates this never connects: without a connected client the call is
	 * logged and dropped.
	 */
	public void requestImmediateLocation() {
		if (apiClient == null) {
			PlacerLogger.e("GmsHelper ERROR: requestImmediateLocation: mGoogleApiClient is NULL, aborting ");
			return;
		} else if (!apiClient.isConnected()) {
			PlacerLogger.e("GmsHelper ERROR: requestImmediateLocation: mGoogleApiClient is not connected, aborting ");
			return;
		}

		if (immediateRequest == null) {
			PlacerLogger.d("registering GMS immediate locations");
			immediateRequest = LocationRequest.create();
			immediateRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// we let GMS manage the spacing between locations
			// we don't want to poll too fast
			immediateRequest.setInterval(20);
			immediateRequest.setSmallestDisplacement(0);
			// High-accuracy updates at most every 500 ms, with no update count, keep arriving
			// until the 60000 ms expiry or unregisterImmediateLocations.
			immediateRequest.setFastestInterval(500);
			immediateRequest.setExpirationDuration(1 * 60 * 1000);
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, immediateRequest, getImmediateIntent());
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		PlacerLogger.d("GMS is now connected");
		registerPassiveLocations();
		registerNetworkLocations();
		if (listener != null) {listener.onGmsConnected ();}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		PlacerLogger.d("GMS Connection failed");
		listener.onGmsDisconnected();
		// With the client dropped, the next requestLocationUpdates builds and connects a new one.
		apiClient = null;
		// the requests were made on the failed client: a new one makes them again
		passiveRequest = null;
		networkRequest = null;
		immediateRequest = null;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		PlacerLogger.d("GMS Connection suspended");
		if (listener != null){
			listener.onGmsSuspended ();
		}
	}

}
