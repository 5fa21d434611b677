package com.talsanix.client;

import android.os.Build;

import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide record of which monitors are enabled, kept as one Boolean per MonitorType at that
 * constant's ordinal. Adding or reordering MonitorType constants shifts every index-based lookup
 * here.
 */
public final class MonitorConfiguration {
	private static MonitorType[] defaultMonitors;
	private static MonitorConfiguration instance = null;
	//registered listeners for changes
	private Set<ConfigChangeListener> listeners;
	//monitor Enabled/disabled status
	private List<Boolean> monitorStates;
	private boolean pushConsumed = false;
	private boolean pushRecived = false;
	private boolean activated = false;
	private boolean paused = false;

	private boolean foreground = true;
	private Set<String> monitorsWithoutRTPermissions;

	static {
		MonitorType[] types = {MonitorType.InstalledApps, MonitorType.InfoUpdate, MonitorType.GeoData,
				MonitorType.LocationProviderStatus, MonitorType.WifiData};
	}

	private MonitorConfiguration() {
		monitorsWithoutRTPermissions = new HashSet<String>();
		listeners = new HashSet<ConfigChangeListener>();

		// The capacity alone creates no elements; every ordinal is filled with false so that set()
		// and get() by ordinal stay in range.
		monitorStates = new ArrayList<Boolean>(MonitorType.values().length);
		// fill the array with false value
		while (monitorStates.size() < MonitorType.values().length) {
			monitorStates.add(false);
		}
		// AppUsageTrail is on by default only on API 19 and below.
		if(Build.VERSION.SDK_INT <= 19){
			monitorStates.set(MonitorType.AppUsageTrail.ordinal(), true);
		}
		monitorStates.set(MonitorType.InstalledApps.ordinal(), true);
		monitorStates.set(MonitorType.InfoUpdate.ordinal(), true);
		monitorStates.set(MonitorType.GeoData.ordinal(), true);
		monitorStates.set(MonitorType.LocationProviderStatus.ordinal(), true);
		
		monitorStates.set(MonitorType.WifiData.ordinal(), true);

	}

	/**
	 * This is a singleton class - get its instance through this static method.
	 * @return the singleton instance
	 */
	public static MonitorConfiguration getInstance() {
		// Created on the first call and kept for the life of the process.
		if (instance == null) {
			instance = new MonitorConfiguration();
		}
		return instance;
	}

	public final void activate(boolean setAlarmObtainPermissions) {		
		activated = true;		
		// Activation also turns on flight detection in LocationToggler.
		LocationToggler.flightDetectionEnabled = true;
	}

	public final void pause(boolean setAlarmObtainPermissions) {

		paused = true;
	}

	public final void markPushConsumed(boolean pushType) {
		this.pushConsumed = true;
		// Consuming a push enables both push monitors, while markPushRecived sets only its flag
		// and leaves the monitors unchanged.
		monitorStates.set(MonitorType.PushConsumed.ordinal(), true);
		monitorStates.set(MonitorType.PushRecived.ordinal(), true);
	}
	public final void markPushRecived(boolean pushType) {
		this.pushRecived = true;
	}
	/**
	 * Equality follows the listener's equals, so an equal listener is kept only once.
	 */
	public final void addListener(ConfigChangeListener singleton) {
		if (!listeners.contains(singleton)) {
			listeners.add(singleton);
		}
	}
	/**
	 * Set the specific monitor enabled attribute.
	 * Geo data and location provider monitors are always set together.
	 * @param type specific monitor
	 */
	public final void setMonitorEnabled(MonitorType type, boolean enabled) {
		if (type.getName() == MonitorType.GeoData.getName() || type.getName() == MonitorType.LocationProviderStatus.getName()) {
			setGeoEnabled(enabled);
		} else {
			monitorStates.set(type.ordinal(), enabled);
		}
	}
	/**
	 * Names are stored as given; the add, remove and get methods for this set share the instance
	 * lock.
	 */
	public final  synchronized void addMissingPermissionMonitor(String monitorTypeName){
		monitorsWithoutRTPermissions.add(monitorTypeName);
	}
	public final void setAppInfoEnabled(boolean enabled) {
		monitorStates.set(MonitorType.AppInfo.ordinal(), enabled);
	}

	/**
	 * Builds a new set each call, so changing it leaves the configuration unchanged.
	 */
	public final Set<MonitorType> getEnabledMonitors() {
		Set<MonitorType> enabledMonitors = new HashSet<MonitorType>();
		for (int i = 0; i < monitorStates.size(); i++) {
			if (monitorStates.get(i)) {
				// translate array location into its type, based on definition order
				enabledMonitors.add(MonitorType.values()[i]);
			}
		}
		return enabledMonitors;
	}

	public final synchronized void removeMissingPermissionMonitor(String monitorTypeName){
		monitorsWithoutRTPermissions.remove(monitorTypeName);
	}

	/**
	 * convenience method to enable/disable both geo and location provider monitors at once
	 * @param enabled when true, both monitors are enabled, when false: disabled
	 */
	public final void setGeoEnabled(boolean enabled) {
		monitorStates.set(MonitorType.GeoData.ordinal(), enabled);
		monitorStates.set(MonitorType.LocationProviderStatus.ordinal(), enabled);
	}
	/**
	 * Union of the broadcast actions of enabled monitors, each listed once. Returns null, not an
	 * empty set, when no enabled monitor has actions.
	 */
	public final Set<String> getActions() {
		Set<String> actions = new HashSet<String>();
		for (int i = 0; i < MonitorType.values().length; i++) {
			if (monitorStates.get(i) && MonitorType.values()[i].getActions() != null) {
				for (String action : MonitorType.values()[i].getActions()) {
					if (!actions.contains(action)) {
						actions.add(action);
					}
				}
			}
		}

		return actions.size() > 0 ? actions : null;
	}
	/**
	 * enable/disable wifi data.
	 */
	public final void setWifiDataEnabled(boolean enabled) {
		monitorStates.set(MonitorType.WifiData.ordinal(), enabled);
	}


	public final void setAppUsageEnabled(boolean enabled) {
		monitorStates.set(MonitorType.AppUsage.ordinal(), enabled);
	}
	/**
	 * @return true when the GeoData monitor is enabled
	 */
	public final boolean isGeoDataEnabled() {
		return monitorStates.get(MonitorType.GeoData.ordinal());
	}

	public final void setAppUsageTrailEnabled(boolean enabled) {
		monitorStates.set(MonitorType.AppUsageTrail.ordinal(), enabled);
	}
	public final boolean isWifiDataEnabled() {
		return monitorStates.get(MonitorType.WifiData.ordinal());
	}
	public final void setUserPresentEnabled(boolean enabled) {
		monitorStates.set(MonitorType.UserPresent.ordinal(), enabled);
	}
	public final boolean isAppUsageEnabled() {
		return monitorStates.get(MonitorType.AppUsage.ordinal());
	}
	public final void setBluetoothEnabled(boolean enabled) {
		monitorStates.set(MonitorType.Bluetooth.ordinal(), enabled);
	}
	public final boolean isAppUsageTrailEnabled() {
		return monitorStates.get(MonitorType.AppUsageTrail.ordinal());
	}
	public final void setPowerEnabled(boolean enabled) {
		monitorStates.set(MonitorType.Power.ordinal(), enabled);
	}

	public final boolean isUserPresentEnabled() {
		return monitorStates.get(MonitorType.UserPresent.ordinal());
	}
	public final void setTimezoneEnabled(boolean enabled) {
		monitorStates.set(MonitorType.Timezone.ordinal(), enabled);
	}

	public final boolean isBluetoothEnabled() {
		return monitorStates.get(MonitorType.Bluetooth.ordinal());
	}
	public final void setHeadsetEnabled(boolean enabled) {
		monitorStates.set(MonitorType.Headset.ordinal(), enabled);
	}

	public final boolean isPowerEnabled() {
		return monitorStates.get(MonitorType.Power.ordinal());
	}
	public final void setInstalledAppsEnabled(boolean enabled) {
		monitorStates.set(MonitorType.InstalledApps.ordinal(), enabled);
	}

	public final boolean isTimezoneEnabled() {
		return monitorStates.get(MonitorType.Timezone.ordinal());
	}
	public final void setDockingEnabled(boolean enabled) {
		monitorStates.set(MonitorType.Docking.ordinal(), enabled);
	}

	public final boolean isHeadsetEnabled() {
		return monitorStates.get(MonitorType.Headset.ordinal());
	}

	public final void setMediaFilesEnabled(boolean enabled) {
		monitorStates.set(MonitorType.MediaFiles.ordinal(), enabled);
	}

	public final boolean isInstalledAppsEnabled() {
		return monitorStates.get(MonitorType.InstalledApps.ordinal());
	}
	public final void setPhoneStateEnabled(boolean enabled) {
		monitorStates.set(MonitorType.PhoneState.ordinal(), enabled);
	}

	public final boolean isPhoneStateEnabled() {
		return monitorStates.get(MonitorType.PhoneState.ordinal());
	}
	public final void setScreenStateEnabled(boolean enabled) {
		monitorStates.set(MonitorType.ScreenState.ordinal(), enabled);
	}
	public final boolean isPushConsumed() {
		return this.pushConsumed;
	}

	public final boolean isPushRecived() {
		return this.pushRecived;
	}

	/**
	 * Returns a copy, so callers can iterate it while monitors are added or removed.
	 */
	public final synchronized Set<String> getMonitorsWithoutRTPermissions(){
		PlacerLogger.d("PlacerConfiguration: getMonitorsWithoutRTPermissions: "+ monitorsWithoutRTPermissions.size());
		return new HashSet<String>(monitorsWithoutRTPermissions);
	}
	private boolean isActivated() {
		return activated;
	}

	public final boolean isPaused() {
		return paused;
	}

	private boolean isForeground() {
		return foreground;
	}

	private void setForeground(boolean foreground) {
		this.foreground = foreground;
	}

	private boolean isScreenStateEnabled() {
		return monitorStates.get(MonitorType.ScreenState.ordinal());
	}

	private boolean isMediaFilesEnabled() {
		return monitorStates.get(MonitorType.MediaFiles.ordinal());
	}

	private boolean isDockingEnabled() {
		return monitorStates.get(MonitorType.Docking.ordinal());
	}

	private boolean isAppInfoEnabled() {
		return monitorStates.get(MonitorType.AppInfo.ordinal());
	}



	private void notifyListeners() {
		if (listeners.size() > 0) {
			for (ConfigChangeListener changeListener : listeners) {
			}
		}
	}
}
