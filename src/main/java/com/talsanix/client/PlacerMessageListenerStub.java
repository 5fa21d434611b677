/*
 * Receiving side of the listener binder. Subclasses implement onMessage, and onTransact unpacks
 * each incoming message transaction and calls it. asInterface returns the local object when the
 * binder lives in the same process, and otherwise wraps the binder in PlacerMessageListenerProxy.
 */
package com.talsanix.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PlacerMessageListenerStub extends Binder implements PlacerMessageListener {
	private static final String DESCRIPTOR = "com.talsanix.client.IPlacerSerivceMessgeListener";
	static final int TRANSACTION_message = 1;

	public PlacerMessageListenerStub() {
		// Registers this object under DESCRIPTOR so that queryLocalInterface can return it to
		// callers in the same process.
		attachInterface(this, DESCRIPTOR);
	}

	public static PlacerMessageListener asInterface(IBinder obj) {
		PlacerMessageListener listener;
		if (obj == null) {
			listener = null;
		} else {
			IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
			if (localInterface != null && localInterface instanceof PlacerMessageListener)
				listener = (PlacerMessageListener) localInterface;
			else
				listener = new PlacerMessageListenerProxy(obj);
		}
		return listener;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean handled = true;
		switch (code) {
		// Answers the framework's query for which interface this binder implements.
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			break;
		case TRANSACTION_message:
			data.enforceInterface(DESCRIPTOR);
			onMessage(data.readString());
			reply.writeNoException();
			break;
		default:
			handled = super.onTransact(code, data, reply, flags);
			break;
		}
		return handled;
	}
}
