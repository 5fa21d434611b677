/*
 * Single-method callback that implementations use to signal readiness.
 */
package com.talsanix.client;

public interface ReadyCallback {
	void onReady();

}
