/*
 * Service-side binder base for RemotePlacerService, whose subclasses implement the methods.
 * onTransact decodes each transaction code, checks the interface token, and reads arguments in the
 * order the proxy wrote them. It then calls the method and writes the reply. asInterface hands
 * back the stub itself for a binder in the same process, and a RemotePlacerServiceProxy otherwise.
 */
package com.talsanix.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import java.util.List;

public abstract class RemotePlacerServiceStub extends Binder implements RemotePlacerService {
	private static final String DESCRIPTOR = "com.talsanix.client.IPlacerService";
	/**
	 * Transaction codes shared with RemotePlacerServiceProxy; each code's handling in onTransact
	 * must stay paired with how the proxy uses it.
	 */
	static final int TRANSACTION_start = 1;
	static final int TRANSACTION_stop = 2;
	static final int TRANSACTION_registerListener = 3;
	static final int TRANSACTION_unregisterListener = 4;
	static final int TRANSACTION_savePlace = 5;
	static final int TRANSACTION_getNearbyPlaces = 6;
	static final int TRANSACTION_getEvents = 7;
	static final int TRANSACTION_getVenueEvents = 8;
	static final int TRANSACTION_getVenueInfo = 9;

	public RemotePlacerServiceStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static RemotePlacerService asInterface(IBinder obj) {
		RemotePlacerService service;
		if (obj == null) {
			service = null;
		} else {
			IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface returns the registered object only for a binder in the same
			// process, so local calls skip parceling.
			if ((localInterface != null) && ((localInterface instanceof RemotePlacerService)))
				service = (RemotePlacerService) localInterface;
			else
				service = new RemotePlacerServiceProxy(obj);
		}

		return service;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) throws RemoteException {
		boolean handled = true;
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			break;
		case TRANSACTION_start:
			data.enforceInterface(DESCRIPTOR);
			start();
			reply.writeNoException();
			break;
		case TRANSACTION_stop:
			data.enforceInterface(DESCRIPTOR);
			stop();
			reply.writeNoException();
			break;
		case TRANSACTION_registerListener:
			data.enforceInterface(DESCRIPTOR);
			registerListener(PlacerMessageListenerStub
					.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			break;
		case TRANSACTION_unregisterListener:
			data.enforceInterface(DESCRIPTOR);
			unregisterListener(PlacerMessageListenerStub
					.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			break;
		case TRANSACTION_savePlace:
			data.enforceInterface(DESCRIPTOR);

			Place place;
			// The proxy writes 1 before a Place and 0 for null, so this int decides whether a
			// Place is read.
			if (0 != data.readInt()) {
				place = Place.CREATOR.createFromParcel(data);
			} else {
				place = null;
			}

			boolean res = savePlace(place);
			reply.writeNoException();
			reply.writeInt(res ? 1 : 0);
			break;
		case TRANSACTION_getNearbyPlaces:
			data.enforceInterface(DESCRIPTOR);
			// Java evaluates arguments from left to right, so the reads run as start, end, max
			// entries, the order the proxy wrote them.
			List<Place> nearbyPlaces = getNearbyPlaces(data.readLong(),
					data.readLong(), data.readInt());
			reply.writeNoException();
			reply.writeTypedList(nearbyPlaces);
			break;

		case TRANSACTION_getEvents:
			data.enforceInterface(DESCRIPTOR);

			List<Event> events = getEvents(data.readLong(),
					data.readLong());
			reply.writeNoException();
			reply.writeTypedList(events);
			break;

		case TRANSACTION_getVenueInfo:
			data.enforceInterface(DESCRIPTOR);

			List<VenueInfo> venueInfo = getVenueInfo(data.readString());
			reply.writeNoException();
			reply.writeTypedList(venueInfo);
			break;

		case TRANSACTION_getVenueEvents:
			data.enforceInterface(DESCRIPTOR);

			List<Event> venueEvents = getVenueEvents(data.readString(),
			      data.readLong(), data.readLong());
			reply.writeNoException();
			reply.writeTypedList(venueEvents);
			break;
		// Codes not handled above go to Binder.onTransact, which handles the framework's standard
		// codes and returns false for the rest.
		default:
			handled = super.onTransact(code, data, reply,
					flags);
		}
		return handled;
	}

}
