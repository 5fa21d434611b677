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
	private static int TRANSACTION_start = 1;
	private static int TRANSACTION_stop = 2;
	private static int TRANSACTION_registerListener = 3;
	private static int TRANSACTION_unregisterListener = 4;
	private static int TRANSACTION_savePlace = 5;
	private static int TRANSACTION_getNearbyPlaces = 6;
	private static int TRANSACTION_getEvents = 7;
	private static int TRANSACTION_getVenueEvents = 8;
	private static int TRANSACTION_getVenueInfo = 9;

	public RemotePlacerServiceStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static RemotePlacerService asInterface(IBinder obj) {
		RemotePlacerService service;
		if (obj == null) {
			service = null;
		} else {
			IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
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
		case 1598968902:
			reply.writeString(DESCRIPTOR);
			break;
		case 1:
			data.enforceInterface(DESCRIPTOR);
			start();
			reply.writeNoException();
			break;
		case 2:
			data.enforceInterface(DESCRIPTOR);
			stop();
			reply.writeNoException();
			break;
		case 3:
			data.enforceInterface(DESCRIPTOR);
			registerListener(PlacerMessageListenerStub
					.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			break;
		case 4:
			data.enforceInterface(DESCRIPTOR);
			unregisterListener(PlacerMessageListenerStub
					.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			break;
		case 5:
			data.enforceInterface(DESCRIPTOR);

			Place place;
			if (0 != data.readInt()) {
				place = Place.CREATOR.createFromParcel(data);
			} else {
				place = null;
			}

			boolean res = savePlace(place);
			reply.writeNoException();
			reply.writeInt(res ? 1 : 0);
			break;
		case 6:
			data.enforceInterface(DESCRIPTOR);
			List<Place> nearbyPlaces = getNearbyPlaces(data.readLong(),
					data.readLong(), data.readInt());
			reply.writeNoException();
			reply.writeTypedList(nearbyPlaces);
			break;

		case 7:
			data.enforceInterface(DESCRIPTOR);

			List<Event> events = getEvents(data.readLong(),
					data.readLong());
			reply.writeNoException();
			reply.writeTypedList(events);
			break;

		case 9:
			data.enforceInterface(DESCRIPTOR);

			List<VenueInfo> venueInfo = getVenueInfo(data.readString());
			reply.writeNoException();
			reply.writeTypedList(venueInfo);
			break;

		case 8:
			data.enforceInterface(DESCRIPTOR);

			List<Event> venueEvents = getVenueEvents(data.readString(),
			      data.readLong(), data.readLong());
			reply.writeNoException();
			reply.writeTypedList(venueEvents);
			break;
		default:
			handled = super.onTransact(code, data, reply,
					flags);
		}
		return handled;
	}

}
