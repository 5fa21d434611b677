/*
 * Mirrors Google Play services connection changes into static flags on PlacerReceiver. A
 * connection marks the services available and connected, while a suspension or disconnection marks
 * them unavailable and blocks retries.
 */
package com.talsanix.client;

final class GmsConnectionListener2 extends GmsConnectionListener {
    GmsConnectionListener2() {
    }

    @Override
    public void onGmsDisconnected() {
        PlacerLogger.d("PlacerGmsLocationHelper.IGmsConnectionChange mGmsListener: onGmsDisconnected");
        PlacerReceiver.gmsUnavailable = true;
        PlacerReceiver.setGmsRetryAllowed(false);
        // Only a disconnect stamps the retry time; a suspension leaves the earlier timestamp in
        // place.
        PlacerReceiver.lastGmsRetryTime = System.currentTimeMillis();
    }

    @Override
    public void onGmsConnected() {
        PlacerLogger.d("PlacerGmsLocationHelper.IGmsConnectionChange mGmsListener: onGmsConnected");
        PlacerReceiver.gmsUnavailable = false;
        PlacerReceiver.setGmsConnected(true);
    }

    @Override
    public void onGmsSuspended() {
        PlacerLogger.d("PlacerGmsLocationHelper.IGmsConnectionChange mGmsListener: onGmsSusspended");
        PlacerReceiver.gmsUnavailable = true;
        PlacerReceiver.setGmsRetryAllowed(false);
    }
}
