/*
 * Client-side binder proxy that forwards onMessage to a remote listener as a blocking transaction.
 * It writes the interface token and the message, calls transact with the stub's message code, and
 * rethrows any exception the remote side reported through readException.
 */
package com.talsanix.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class PlacerMessageListenerProxy implements PlacerMessageListener {
	private IBinder mRemote;

	PlacerMessageListenerProxy(IBinder remote) {
		this.mRemote = remote;
	}

	private static String getDescriptor() {
		// Must equal PlacerMessageListenerStub.DESCRIPTOR, or enforceInterface on the receiving
		// side rejects the call.
		return "com.talsanix.client.IPlacerSerivceMessgeListener";
	}

	@Override
	public final IBinder asBinder() {
		return this.mRemote;
	}

	@Override
	public final void onMessage(String message) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(getDescriptor());
			_data.writeString(message);
			this.mRemote.transact(PlacerMessageListenerStub.TRANSACTION_message, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
