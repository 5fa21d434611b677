/*
 * Starts a Wi-Fi scan. It stores the callback and replaces any registered WifiScanReceiver with a
 * fresh one listening for SCAN_RESULTS_AVAILABLE_ACTION, then returns WifiManager.startScan's
 * result; the receiver reads the package-visible fields set here.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public final class WifiScanner
{
	WifiManager wifiManager;
	WifiScanReceiver scanReceiver;
	com.android.pvolley.toolbox.p callback;
	Context context;

	private boolean startWifiScan(Context ctx, com.android.pvolley.toolbox.p callback)
	{
		this.callback = callback;
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// The old receiver is unregistered first, so only one receiver waits for results at a
		// time.
		if (scanReceiver != null) {
			ctx.unregisterReceiver(scanReceiver);
		}
		scanReceiver = new WifiScanReceiver(this, (byte) 0);
		ctx.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		return wifiManager.startScan();
	}
}
