/*
 * Receives the Wi-Fi scan-results broadcast for a WifiScanner. On receipt it unregisters and
 * clears the owner's receiver, then, if a callback is set, fetches the scan results and clears the
 * callback, so a later broadcast finds nothing left to do.
 */
package com.talsanix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class WifiScanReceiver extends BroadcastReceiver
{
	private WifiScanner owner;

	private WifiScanReceiver(WifiScanner owner)
	{
		this.owner = owner;
	}

	WifiScanReceiver(WifiScanner owner, byte ignored)
	{
		this(owner);
	}

	@Override
	public final void onReceive(Context ctx, Intent intent)
	{
		// Unregistering on the first delivery means this receiver fires at most once per
		// registration.
		if (owner.scanReceiver != null)
		{
			ctx.unregisterReceiver(owner.scanReceiver);
			owner.scanReceiver = null;
		}

		if (owner.callback != null)
		{
			owner.wifiManager.getScanResults();
			owner.callback = null;
		}
	}
}
