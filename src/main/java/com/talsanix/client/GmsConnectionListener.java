package com.talsanix.client;

/**
 * Mirrors the Play services connection state into PlacerReceiver's static flags; GmsLocationHelper
 * calls it from its connection callbacks.
 */
public class GmsConnectionListener {
	GmsConnectionListener(){}
	public void onGmsDisconnected() {
		PlacerLogger.d("PlacerGmsLocationHelper.IGmsConnectionChange mGmsListener: onGmsDisconnected");
		PlacerReceiver.gmsUnavailable = true;
		PlacerReceiver.gmsRetryAllowed = false;
		// Only a full disconnect records the retry time; a suspension leaves the earlier value.
		PlacerReceiver.lastGmsRetryTime = System.currentTimeMillis();
	}

	public void onGmsSuspended() {
		PlacerLogger.d("PlacerGmsLocationHelper.IGmsConnectionChange mGmsListener: onGmsSusspended");
		PlacerReceiver.gmsUnavailable = true;
		PlacerReceiver.gmsRetryAllowed = false;
	}

	public void onGmsConnected() {
		PlacerLogger.d("PlacerGmsLocationHelper.IGmsConnectionChange mGmsListener: onGmsConnected");
		PlacerReceiver.gmsUnavailable = false;
		PlacerReceiver.gmsConnected = true;
	}
}
