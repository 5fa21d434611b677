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
		RemotePlacerService localRemotePlacerService;
		if (obj == null) {
			localRemotePlacerService = null;
		} else {
			IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
			if ((localIInterface != null) && ((localIInterface instanceof RemotePlacerService)))
				localRemotePlacerService = (RemotePlacerService) localIInterface;
			else
				localRemotePlacerService = new RemotePlacerServiceProxy(obj);
		}

		return localRemotePlacerService;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2,
			int paramInt2) throws RemoteException {
		boolean bool2 = true;
		switch (paramInt1) {
		case 1598968902:
			paramParcel2.writeString(DESCRIPTOR);
			break;
		case 1:
			paramParcel1.enforceInterface(DESCRIPTOR);
			start();
			paramParcel2.writeNoException();
			break;
		case 2:
			paramParcel1.enforceInterface(DESCRIPTOR);
			stop();
			paramParcel2.writeNoException();
			break;
		case 3:
			paramParcel1.enforceInterface(DESCRIPTOR);
			registerListener(PlacerMessageListenerStub
					.asInterface(paramParcel1.readStrongBinder()));
			paramParcel2.writeNoException();
			break;
		case 4:
			paramParcel1.enforceInterface(DESCRIPTOR);
			unregisterListener(PlacerMessageListenerStub
					.asInterface(paramParcel1.readStrongBinder()));
			paramParcel2.writeNoException();
			break;
		case 5:
			paramParcel1.enforceInterface(DESCRIPTOR);

			Place place;
			if (0 != paramParcel1.readInt()) {
				place = Place.CREATOR.createFromParcel(paramParcel1);
			} else {
				place = null;
			}

			boolean res = savePlace(place);
			paramParcel2.writeNoException();
			paramParcel2.writeInt(res ? 1 : 0);
			break;
		case 6:
			paramParcel1.enforceInterface(DESCRIPTOR);
			List<Place> nearbyPlaces = getNearbyPlaces(paramParcel1.readLong(),
					paramParcel1.readLong(), paramParcel1.readInt());
			paramParcel2.writeNoException();
			paramParcel2.writeTypedList(nearbyPlaces);
			break;

		case 7:
			paramParcel1.enforceInterface(DESCRIPTOR);

			List<Event> events = getEvents(paramParcel1.readLong(),
					paramParcel1.readLong());
			paramParcel2.writeNoException();
			paramParcel2.writeTypedList(events);
			break;

		case 9:
			paramParcel1.enforceInterface(DESCRIPTOR);

			List<VenueInfo> venueInfo = getVenueInfo(paramParcel1.readString());
			paramParcel2.writeNoException();
			paramParcel2.writeTypedList(venueInfo);
			break;

		case 8:
			paramParcel1.enforceInterface(DESCRIPTOR);

			List<Event> events2 = getVenueEvents(paramParcel1.readString(),
			      paramParcel1.readLong(), paramParcel1.readLong());
			paramParcel2.writeNoException();
			paramParcel2.writeTypedList(events2);
			break;
		default:
			bool2 = super.onTransact(paramInt1, paramParcel1, paramParcel2,
					paramInt2);
		}
		return bool2;
	}

}
