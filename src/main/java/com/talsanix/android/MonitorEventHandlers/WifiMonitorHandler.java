package com.talsanix.android.MonitorEventHandlers;

public final class WifiMonitorHandler {
	private static long lastHandledTime = 0;

	/** When Wi-Fi data was last handled, in milliseconds; 0 if never */
	public static long getLastHandledTime() {
		return lastHandledTime;
	}
}
