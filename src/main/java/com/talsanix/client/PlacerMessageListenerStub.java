package com.talsanix.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PlacerMessageListenerStub extends Binder implements PlacerMessageListener {
	private static final String DESCRIPTOR = "com.talsanix.client.IPlacerSerivceMessgeListener";
	private static int TRANSACTION_message = 1;

	public PlacerMessageListenerStub() {
		attachInterface(this, DESCRIPTOR);
	}

	public static PlacerMessageListener asInterface(IBinder obj) {
		PlacerMessageListener localPlacerMessageListener;
		if (obj == null) {
			localPlacerMessageListener = null;
		} else {
			IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
			if (localIInterface != null && localIInterface instanceof PlacerMessageListener)
				localPlacerMessageListener = (PlacerMessageListener) localIInterface;
			else
				localPlacerMessageListener = new PlacerMessageListenerProxy(obj);
		}
		return localPlacerMessageListener;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2) throws RemoteException {
		boolean bool1 = true;
		switch (paramInt1) {
		case 1598968902:
			paramParcel2.writeString(DESCRIPTOR);
			break;
		case 1:
			paramParcel1.enforceInterface(DESCRIPTOR);
			onMessage(paramParcel1.readString());
			paramParcel2.writeNoException();
			break;
		default:
			bool1 = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
			break;
		}
		return bool1;
	}
}
