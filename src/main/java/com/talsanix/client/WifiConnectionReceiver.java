package com.talsanix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

final class WifiConnectionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if("android.net.wifi.supplicant.STATE_CHANGE".equals(intentAction)){
			SupplicantState suplState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

			// Logs are flushed only when the supplicant reports COMPLETED, meaning the Wi-Fi
			// association has finished; every other state only logs a warning.
			if (suplState!=null && suplState == SupplicantState.COMPLETED){
				PlacerLogger.d("PlacerLogger.registerWifiConnectionChange: [+] SupplicantState.COMPLETED");
				PlacerLogger.flushToServer(true);
			} else {
				PlacerLogger.w("PlacerLogger.registerWifiConnectionChange: suplState is NULL or not COMPLETED");
			}
		}

	}
}
