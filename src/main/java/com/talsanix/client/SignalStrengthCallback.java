package com.talsanix.client;

public interface SignalStrengthCallback {
	void onSignalStrength(int strength);

	void onCellTimeout();
}
