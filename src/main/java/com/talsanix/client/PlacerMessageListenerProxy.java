package com.talsanix.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class PlacerMessageListenerProxy implements PlacerMessageListener {
	private IBinder mRemote;

	PlacerMessageListenerProxy(IBinder paramIBinder) {
		this.mRemote = paramIBinder;
	}

	private static String getDescriptor() {
		return "com.talsanix.client.IPlacerSerivceMessgeListener";
	}

	@Override
	public final IBinder asBinder() {
		return this.mRemote;
	}

	@Override
	public final void onMessage(String paramString) throws RemoteException {
		Parcel localParcel1 = Parcel.obtain();
		Parcel localParcel2 = Parcel.obtain();
		try {
			localParcel1.writeInterfaceToken(getDescriptor());
			localParcel1.writeString(paramString);
			this.mRemote.transact(1, localParcel1, localParcel2, 0);
			localParcel2.readException();
		} finally {
			localParcel2.recycle();
			localParcel1.recycle();
		}
	}
}
