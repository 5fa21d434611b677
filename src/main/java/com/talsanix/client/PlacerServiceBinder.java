/*
 * Binder for remote callers, where each call passes this service to a static PlacerService helper.
 * Times arrive as epoch milliseconds, a "to" of -1 means no upper bound, and event queries return
 * at most 9999 results. start enables the service, requests start-up and schedules a login alarm,
 * while stop runs the service's cleanup.
 */
package com.talsanix.client;

import android.os.Parcel;

import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import java.util.Date;
import java.util.List;

final class PlacerServiceBinder extends RemotePlacerServiceStub {
    private PlacerService service;

    PlacerServiceBinder(PlacerService service) {
        this.service = service;
    }

    @Override
    public final List<Event> getEvents(long from, long to) {
        // A "to" of -1 becomes a null end date; for example getEvents(0, -1) asks for all events
        // from the epoch on.
        return PlacerService.getEvents(this.service, null, new Date(from), to == -1 ? null : new Date(to), 9999);
    }

    @Override
    public final List<Place> getNearbyPlaces(long from, long to, int limit) {
        return PlacerService.getPlaces(this.service, new Date(from), to == -1 ? null : new Date(to), limit);
    }

    @Override
    public final List<VenueInfo> getVenueInfo(String venueId) {
        return PlacerService.getVenues(this.service, venueId);
    }

    @Override
    public final List<Event> getVenueEvents(String venueId, long from, long to) {
        return PlacerService.getEvents(this.service, venueId, new Date(from), to == -1 ? null : new Date(to), 9999);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (Exception e) {
            PlacerService.logException(e);
            // Exceptions are logged and the transaction is reported as not handled, so they do not
            // propagate out of the binder call.
            return false;
        }
    }

    /**
     * Registering and unregistering listeners does nothing here.
     */
    @Override
    public final void registerListener(PlacerMessageListener listener) {
    }

    @Override
    public final void start() {
        PlacerService.enabled = true;
        PlacerService.setStartRequested(true);
        PlacerService.startUp(this.service);
        // 82800000 ms is 23 hours.
        AlarmScheduler.getInstance(this.service).scheduleLoginAlarm(82800000L);
    }

    @Override
    public final boolean savePlace(Place place) {
        return PlacerService.updatePlace(place);
    }

    @Override
    public final void stop() {
        this.service.cleanup();
    }

    @Override
    public final void unregisterListener(PlacerMessageListener listener) {
    }
}
