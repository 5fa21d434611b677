package com.talsanix.client;

/**
 * Callback for configuration changes, registered through MonitorConfiguration.addListener.
 */
public interface ConfigChangeListener {
	public void onConfigChanged();
}
