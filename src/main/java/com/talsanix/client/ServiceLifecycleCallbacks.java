/*
 * Callback pair notified when something starts and when it stops.
 */
package com.talsanix.client;

public interface ServiceLifecycleCallbacks {
	void onStart();
	void onStop();
}
