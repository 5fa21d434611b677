/*
 * Client-side proxy that turns each RemotePlacerService call into a binder transaction on the
 * wrapped IBinder. Each method obtains request and reply parcels, writes the interface token and
 * the arguments, and calls transact with the matching code from RemotePlacerServiceStub. It then
 * rethrows any remote exception via readException, reads the result, and recycles both parcels in
 * finally. Parcels carry no field names, so the order written here must match the order the stub
 * reads.
 */
package com.talsanix.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import java.util.List;

final class RemotePlacerServiceProxy implements RemotePlacerService {
	private IBinder mRemote;

	RemotePlacerServiceProxy(IBinder remote) {
		this.mRemote = remote;
	}

	private static String getDescriptor() {
		// Must equal RemotePlacerServiceStub.DESCRIPTOR; the stub's enforceInterface throws if the
		// token differs.
		return "com.talsanix.client.IPlacerService";
	}

	@Override
	public final IBinder asBinder() {
		return this.mRemote;
	}

	@Override
	public final List<Event> getEvents(final long startTimeMillis, final long endTimeMillis) throws RemoteException {
		List<Event> returnValue;
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			_data.writeLong(startTimeMillis);
			_data.writeLong(endTimeMillis);

			// Flags of 0 make this a blocking two-way call, so the reply is filled once transact
			// returns.
			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_getEvents, _data, _reply, 0);
			_reply.readException();
			// createTypedArrayList rebuilds each Event through its CREATOR, and yields null if the
			// stub wrote a null list.
			returnValue = _reply.createTypedArrayList(Event.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return returnValue;
	}

   @Override
   public final List<Event> getVenueEvents(final String venueId, final long startTimeMillis, final long endTimeMillis) throws RemoteException {
      List<Event> returnValue;
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();
      try {
         _data.writeInterfaceToken(getDescriptor());
         // The order is string, then two longs, which is the order the stub's getVenueEvents case
         // reads them.
         _data.writeString(venueId);
         _data.writeLong(startTimeMillis);
         _data.writeLong(endTimeMillis);

         this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_getVenueEvents, _data, _reply, 0);
         _reply.readException();
         returnValue = _reply.createTypedArrayList(Event.CREATOR);
      } finally {
         _reply.recycle();
         _data.recycle();
      }
      return returnValue;
   }

	@Override
	public final List<Place> getNearbyPlaces(final long startTimeMillis, final long endTimeMillis, final int maxPlaceEntries) throws RemoteException {
		List<Place> returnValue;
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			_data.writeLong(startTimeMillis);
			_data.writeLong(endTimeMillis);
			// The int goes after the two time bounds, matching the stub's readLong, readLong,
			// readInt.
			_data.writeInt(maxPlaceEntries);

			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_getNearbyPlaces, _data, _reply, 0);
			_reply.readException();
			returnValue = _reply.createTypedArrayList(Place.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return returnValue;
	}

	@Override
	public final List<VenueInfo> getVenueInfo(String venueId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			_data.writeString(venueId);

			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_getVenueInfo, _data, _reply, 0);
			_reply.readException();

			// The finally block still runs after this return, so both parcels are recycled.
			return _reply.createTypedArrayList(VenueInfo.CREATOR);
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final void start() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_start, _data,
					_reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final void stop() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_stop, _data,
					_reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final void registerListener(PlacerMessageListener listener) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			// A null listener goes out as a null binder, which the stub's asInterface turns back
			// into null.
			IBinder binder = null;
			if (listener != null) {
				binder = listener.asBinder();
			}
			_data.writeStrongBinder(binder);
			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_registerListener,
					_data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final void unregisterListener(PlacerMessageListener listener)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			IBinder binder = null;
			if (listener != null) {
				binder = listener.asBinder();
			}
			_data.writeStrongBinder(binder);
			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_unregisterListener,
					_data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public final boolean savePlace(Place place) throws RemoteException {
		boolean returnValue;
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			// A leading 1 or 0 says whether a Place follows, which lets null be sent; the stub
			// reads this int before reading any Place.
			if (place != null) {
				_data.writeInt(1);
				place.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}

			this.mRemote.transact(RemotePlacerServiceStub.TRANSACTION_savePlace, _data, _reply, 0);
			_reply.readException();
			// The stub writes the boolean as 1 or 0, and any nonzero int reads as true.
			returnValue = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return returnValue;
	}
}
