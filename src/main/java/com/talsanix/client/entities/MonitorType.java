package com.talsanix.client.entities;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.WifiManager;

/** The kinds of monitors; MonitorConfiguration keeps their switches in this order */
public enum MonitorType {
	InstalledApps(null, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED),
	InfoUpdate(null),
	GeoData(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}),
	LocationProviderStatus(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}),
	WifiData(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
	AppUsageTrail(null),
	AppUsage(null),
	AppInfo(null),
	UserPresent(null, Intent.ACTION_USER_PRESENT),
	Bluetooth(null),
	Power(null, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED),
	Timezone(null, Intent.ACTION_TIMEZONE_CHANGED),
	Headset(null, Intent.ACTION_HEADSET_PLUG),
	Docking(null, Intent.ACTION_DOCK_EVENT),
	MediaFiles(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}),
	PhoneState(new String[] {Manifest.permission.READ_PHONE_STATE}),
	ScreenState(null, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF),
	PushConsumed(null),
	PushRecived(null);

	private final String[] permissions;
	private final String[] actions;

	MonitorType(String[] permissions, String... actions) {
		this.permissions = permissions;
		this.actions = actions.length > 0 ? actions : null;
	}

	/** The name the store and the server know the monitor by */
	public String getName() {
		return name();
	}

	/** The runtime permissions the monitor needs, or null */
	public String[] getPermissions() {
		return permissions;
	}

	/** The broadcasts the monitor listens to, or null */
	public String[] getActions() {
		return actions;
	}

	/** The monitor of the given name, or null if there is none */
	public static MonitorType parseName(String name) {
		for (MonitorType type : values()) {
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}
}
