package com.talsanix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base receiver for Placer message broadcasts; subclasses implement handleMessage.
 */
public abstract class PlacerBaseReceiver extends BroadcastReceiver {
    private static String messageReceivedAction = "com.talsanix.android.action.MESSAGE_RECEIVED";


    /**
     * Null intents and actions are ignored. Any action other than messageReceivedAction throws
     * UnsupportedOperationException, so subclasses must be registered only for that action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if ((intent == null) || (intent.getAction() == null)) {
            return;
        }
        final String action = intent.getAction();
        PlacerLogger.d("PlacerBaseReceiver", "onReceive called: " + action);
        if (action.equals(messageReceivedAction)) {
            intent.getExtras();
        } else {
            throw new UnsupportedOperationException("Not yet implemented");
        }

    }


    /**
     * messageReceived. should be implemented.
     */
    public abstract void handleMessage();
   
}
