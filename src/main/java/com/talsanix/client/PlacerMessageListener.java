/*
 * Binder interface that delivers one string message per onMessage call.
 */
package com.talsanix.client;

import android.os.IInterface;
import android.os.RemoteException;

public interface PlacerMessageListener extends IInterface {
	void onMessage(String message) throws RemoteException;
}
