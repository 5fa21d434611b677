/*
 * Binder interface for the SDK service: start and stop, listener registration, saving a place, and
 * queries for places, events and venue details. Every method declares RemoteException because
 * calls may cross processes through RemotePlacerServiceProxy and RemotePlacerServiceStub.
 */
package com.talsanix.client;

import android.os.IInterface;
import android.os.RemoteException;

import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import java.util.List;

public interface RemotePlacerService extends IInterface {
	void start() throws RemoteException;
	void stop() throws RemoteException;
	void registerListener(PlacerMessageListener listener) throws RemoteException;
	void unregisterListener(PlacerMessageListener listener) throws RemoteException;
	boolean savePlace(Place place) throws RemoteException;
	List<Place> getNearbyPlaces(final long startTimeMillis, final long endTimeMillis, final int maxPlaceEntries) throws RemoteException;
	List<Event> getEvents(final long startTimeMillis, final long endTimeMillis) throws RemoteException;
	List<VenueInfo> getVenueInfo(final String venueId) throws RemoteException;
    List<Event> getVenueEvents(final String venueId, long startTimeMillis, long endTimeMillis) throws RemoteException;
}
