package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talsanix.client.comm.GeofenceResponse.GeofenceHit;

/** Broadcasts events for locations that have geofences applied by the server */
public final class GeofenceBroadcaster {
    static final private String TAG = "PlacerSDK";

    /** 
     * @param context Current context
     * @param hit Hit from server, contains location id, tag, etc.
     */
    public static void broadcastGeofenceHit(Context context, GeofenceHit hit) {
        Log.d(TAG, "Broadcasting geofence trigger event");
        Intent intent = new Intent("com.talsanix.action.TRIGGER_FIRED");
        // only the app itself may read where its user is
        intent.setPackage(context.getPackageName());
        // Append the location id
        if (hit != null) {
            // Receivers read the hit from the extras "id", "tag" and "message".
            intent.putExtra("id", hit.id);
            intent.putExtra("tag", hit.tag);
            intent.putExtra("message", hit.push_text);
            context.sendBroadcast(intent);
        } else {
            Log.e(TAG, "Unable to retrieve geofence hit from response");
        }
    }
}
