// Stand-in for Google Play services (not served here; a device service): the fused location API.
// A request is handed on to the platform LocationManager with the same PendingIntent; its
// priority picks the provider (high accuracy: gps, no power: passive, otherwise network).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
                    : request.priority == LocationRequest.PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;
            LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
            if (request.numUpdates == 1) {
                manager.requestSingleUpdate(provider, intent);
            } else {
                manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, intent);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
            ((LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(intent);
        }
    }
}
