package com.talsanix.client;

import android.content.ComponentName;
import android.content.pm.PackageManager;

final class ReceiverToggle {
	private static String LOG_TAG = "PlacerDebug";

	private static void logEvent(ContextHolder contextHolder, String message) {
		if (contextHolder != null) {
			PersistentData.getInstance(contextHolder.getContext()).setApplicationKey(message);
		}
	}

	/**
	 * true registers PlacerReceiver; false removes only its passive registration. A null holder
	 * does nothing.
	 */
	private static void setReceiverRegistered(ContextHolder contextHolder, boolean newState) {
		if (contextHolder != null) {
			if (newState) {
				PlacerReceiver.register(contextHolder.getContext());
			} else {
				PlacerReceiver.unregisterPassive(contextHolder.getContext());
			}
		}
	}

	/**
	 * Changes the manifest component state; DONT_KILL_APP keeps the app process running while it
	 * changes. A null holder does nothing.
	 */
	private static void setReceiverComponentEnabled(ContextHolder contextHolder, boolean isOn) {
		if (contextHolder != null) {
			ComponentName component = new ComponentName(contextHolder.getContext(), PlacerReceiver.class);
			if (isOn) {
				// enable
				contextHolder.getContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			} else {
				// disable
				contextHolder.getContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			}
			// verify that actually is enabled
			int disableState = contextHolder.getContext().getPackageManager().getComponentEnabledSetting(component);

			// The state read back is only logged; a default or any other state logs nothing.
			if (disableState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				PlacerLogger.d(LOG_TAG, "receiver is enabled");

			} else if (disableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				PlacerLogger.d(LOG_TAG, "receiver is disabled");
			}
		}
	}
}
