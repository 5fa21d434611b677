/*
 * Checks at runtime that the host app's manifest and granted permissions meet the needs of the
 * SDK's monitors, throwing IllegalStateException or UnsupportedOperationException when something
 * required is absent. verifyManifest finds the SDK service among the package's declared services,
 * then checks the internet permission, each enabled monitor's declared permissions and, when push
 * is consumed, the device's push prerequisites. disableMonitorsWithoutPermissions and
 * enableMonitorsWithGrantedPermissions keep the MonitorConfiguration in step with runtime grants
 * through its set of monitors lacking permissions, which getMissingPermissionsFromDisabledMonitors
 * reads back.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.talsanix.android.gcm.GcmRegistrationHelper;
import com.talsanix.client.entities.MonitorType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ManifestVerifier {
	private static final String TAG = "VerifyManifest";

	/**
	 * Each recorded monitor adds all of its permissions, not just the ungranted ones, and the
	 * HashSet keeps one copy when two monitors share a permission. Returns an empty set when no
	 * monitor is recorded.
	 */
	public static Set<String> getMissingPermissionsFromDisabledMonitors(
			MonitorConfiguration monitors) {
		Set<String> permissionsAllMissing = new HashSet<String>();

		Set<String> monitorsNoPerms = monitors.getMonitorsWithoutRTPermissions();
		PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: MonitorsWithoutRTPermissions: " + monitorsNoPerms.size());

		if (monitorsNoPerms != null && !monitorsNoPerms.isEmpty()) {
			for (String monitorName : monitorsNoPerms) {
				PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: disabled monitor: " + monitorName);
				// The names were stored from getName by disableMonitorsWithoutPermissions, so
				// parseName maps them back to their MonitorType.
				MonitorType type = MonitorType.parseName(monitorName);
				String[] perms = type.getPermissions();
				if (perms != null) {
					for (String perm : perms) {
						PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: missing permission: " + perm);
						permissionsAllMissing.add(perm);
					}
				}
			}
		}
		return permissionsAllMissing;
	}

	public static void logEnabledMonitors() {
		Set<MonitorType> monitors = MonitorConfiguration.getInstance().getEnabledMonitors();
		for (MonitorType monitor : monitors) {
			PlacerLogger.d("PlacerSDK", "Enabled monitor: " + monitor.getName());
		}
	}

	/**
	 * Compares against permissions declared in the manifest, not runtime grants, and throws on the
	 * first one missing.
	 */
	private static void verifyInternetPermission(final Context ctx) {
		final String permissionsToVerify[] = {
			android.Manifest.permission.INTERNET
		};

		final List<String> manifestPermissions = Arrays.asList(getManifestPermissions(ctx));

		for (int i = 0; i <= permissionsToVerify.length - 1; i++) {
			String permission = permissionsToVerify[i];
			if (!manifestPermissions.contains(permission)) {
				throw new IllegalStateException("Permission " + permission + " is required for PlacerSDK");
			}
		}
	}

	/**
	 * Throws unless the SDK service class is among the package's declared services. Once it is
	 * found, the permission checks and, if push is consumed, the push checks run before returning;
	 * reaching the end of the loop means no service matched.
	 */
	public static void verifyManifest(final Context ctx, final MonitorConfiguration monitors) {
		PlacerLogger.d(TAG, "Validating application manifest");

		if (PlacerLogger.isOn()) {
			logEnabledMonitors();
		}

		PackageManager pm = ctx.getPackageManager();
		String pkgName = ctx.getPackageName();
		String receiverToLookFor = PlacerService.class.getName();
		PackageInfo packageInfo;
		try {
			// GET_SERVICES is needed for packageInfo.services to be filled; without it the array
			// is null and the check below throws.
			packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SERVICES);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Could not get services for package "
					+ pkgName);
		}
		ServiceInfo[] receivers = packageInfo.services;
		if (receivers == null || receivers.length == 0) {
			throw new IllegalStateException("No receiver for package " + pkgName);
		}
		PlacerLogger.v(TAG,
				"number of receivers for " + pkgName + ": " + receivers.length);

		for (ServiceInfo service : receivers) {

			if (receiverToLookFor.equals(service.name)) {
				// Internet is checked first, so a manifest missing both it and a monitor
				// permission reports the internet one.
				verifyInternetPermission(ctx);
				verifyMonitorPermissions(ctx, monitors);
				if (monitors.isPushConsumed()) {
					final int android_version = Build.VERSION.SDK_INT;
					// FROYO is API level 8, the lowest level accepted when push is used.
					if (android_version < Build.VERSION_CODES.FROYO) {
						throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
								+ android_version + ")");
					}
					PackageManager packageManager = ctx.getPackageManager();
					String gsfPackage = "com.google.android.gsf";
					// NameNotFoundException means the gsf package is not installed, and it is
					// rethrown as UnsupportedOperationException.
					try {
                        packageManager.getPackageInfo(gsfPackage, 0);
					} catch (NameNotFoundException e) {
						throw new UnsupportedOperationException("Device does not have package "
                                + gsfPackage);
					}
                    GcmRegistrationHelper.checkManifest(ctx);

				}
				PlacerLogger.i(TAG, "Application manifest valid!");
				return;
			}
		}

		throw new IllegalStateException("Missing Placer service: "
				+ receiverToLookFor);
	}

	/**
	 * Performs only the service lookup from verifyManifest, with the same exceptions, and none of
	 * the permission checks.
	 */
	private static void verifyPlacerServiceDeclared(final Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String pkgName = ctx.getPackageName();
		String receiverToLookFor = PlacerService.class.getName();

		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SERVICES);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Could not get services for package "
					+ pkgName);
		}
		ServiceInfo[] receivers = packageInfo.services;
		if (receivers == null || receivers.length == 0) {
			throw new IllegalStateException("No receiver for package " + pkgName);
		}
		PlacerLogger.v(TAG,
				"number of receivers for " + pkgName + ": " + receivers.length);

		for (ServiceInfo service : receivers) {
			if (receiverToLookFor.equals(service.name)) {
				return;
			}
		}

		throw new IllegalStateException("Missing Placer service: "
				+ receiverToLookFor);
	}

	/**
	 * Disables each enabled monitor that lacks a runtime grant for any of its permissions and
	 * records its name. The inner loop does not stop at the first failure, so a monitor lacking
	 * two permissions is disabled and recorded twice. Monitors that list no permissions stay
	 * enabled.
	 */
	public static void disableMonitorsWithoutPermissions(final Context ctx, final MonitorConfiguration monitors) {
		for (MonitorType enabledMonitor : monitors.getEnabledMonitors()) {
			String[] perms = enabledMonitor.getPermissions();
			if (perms != null && perms.length > 0) {
				for (String perm : perms) {
					boolean permOK = ctx.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
					if (!permOK) {
						PlacerLogger.w("PlacerSDK", "No Runtime permissions for monitor " + enabledMonitor.getName());
						monitors.setMonitorEnabled(enabledMonitor, false);
						PlacerLogger.w("PlacerSDK", "Disabled monitor " + enabledMonitor.getName());
						monitors.addMissingPermissionMonitor(enabledMonitor.getName());
					}
				}
			}
		}

		if (PlacerLogger.isOn()) {
			logEnabledMonitors();
		}
	}

	/**
	 * GET_RECEIVERS is needed for packageInfo.receivers to be filled, and the package must declare
	 * at least one receiver before any action is resolved.
	 */
	private static void verifyPlacerReceiverDeclared(final Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String pkgName = ctx.getPackageName();

		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package "
					+ pkgName);
		}
		ActivityInfo[] receivers = packageInfo.receivers;
		if (receivers == null || receivers.length == 0) {
			throw new IllegalStateException("No receiver for package " + pkgName);
		}
		PlacerLogger.v("VerifyManifest",
				"number of receivers for " + pkgName + ": " + receivers.length);

		String actionsToCheck[] = {
				"android.intent.action.BOOT_COMPLETED",
				"com.talsanix.action.LOCATION_CHANGE",
				"com.talsanix.action.LOCATION_CHANGE_PASSIVE",
				"android.net.conn.CONNECTIVITY_CHANGE",
		};
		// The first pass either returns or throws, so only the first action is checked
		for (String action : actionsToCheck) {
			Intent actionIntent = new Intent(action);
			// setPackage limits resolution to this app's own receivers.
			actionIntent.setPackage(pkgName);
			List<ResolveInfo> actionReceivers = pm.queryBroadcastReceivers(actionIntent,
					PackageManager.GET_INTENT_FILTERS);

			if (actionReceivers.isEmpty()) {
				throw new IllegalStateException("No receivers for action " + action);
			}
			PlacerLogger.v("VerifyManifest",
					"Found " + actionReceivers.size() + " receivers for action " + action);

			for (ResolveInfo resolveInfo : actionReceivers) {
				// Only the SDK receiver class satisfies the check; other receivers for the same
				// action do not.
				if ("com.talsanix.android.GeoService.PlacerReceiver".equals(resolveInfo.activityInfo.name)) {
					return;
				}
			}

			throw new IllegalStateException(
					"Missing Placer receiver: " + "com.talsanix.android.GeoService.PlacerReceiver");
		}
	}

	/**
	 * Re-enables a recorded monitor and drops it from the missing set only when every permission
	 * is now granted. A monitor needing two permissions with one granted stays disabled, because
	 * the &= leaves permOK false. Monitors listing no permissions are never re-enabled here.
	 */
	public static void enableMonitorsWithGrantedPermissions(final Context ctx, final MonitorConfiguration monitors) {
		PlacerLogger.d("checkNewRTPermissions enter");

		Set<String> monitorsNoPerms = monitors.getMonitorsWithoutRTPermissions();
		if (monitorsNoPerms != null && monitorsNoPerms.size() > 0) {
			for (String monitorName : monitorsNoPerms) {
				MonitorType type = MonitorType.parseName(monitorName);
				String[] perms = type.getPermissions();
				if (perms != null && perms.length > 0) {
					boolean permOK = true;
					for (String perm : perms) {
						permOK &= ctx.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
					}
					if (permOK) {
						PlacerLogger.w("PlacerSDK", "Sweet! got permissions for monitor " + monitorName);
						monitors.setMonitorEnabled(type, true);
						PlacerLogger.w("PlacerSDK", "New enabled monitor " + monitorName);
						monitors.removeMissingPermissionMonitor(monitorName);
					}
				}
			}
		}
	}

	/**
	 * Throws on the first permission an enabled monitor needs that the manifest does not declare.
	 * It skips the check when no monitor is enabled, or when the manifest declares no permissions
	 * at all.
	 */
	static void verifyMonitorPermissions(final Context ctx,
			final MonitorConfiguration monitors) {
		Set<MonitorType> enabledMonitors = monitors.getEnabledMonitors();
		if (enabledMonitors.isEmpty()) {
			return;
		}
		List<String> manifestPermissions = Arrays.asList(getManifestPermissions(ctx));
		if (manifestPermissions.isEmpty()) {
			return;
		}
		for (MonitorType monitor : enabledMonitors) {
			String[] perms = monitor.getPermissions();
			if (perms != null) {
				for (String perm : perms) {
					if (!manifestPermissions.contains(perm)) {
						throw new IllegalStateException("Monitor " + monitor.getName()
								+ " requires permission: " + perm);
					}
				}
			}
		}
	}

	/**
	 * Gives an empty array instead of null when the package requests no permissions, so callers
	 * can pass it to Arrays.asList directly. GET_PERMISSIONS is needed for requestedPermissions to
	 * be filled.
	 */
	static String[] getManifestPermissions(final Context ctx) {
		final PackageManager pm = ctx.getPackageManager();
		final String packageName = ctx.getPackageName();
		try {
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			return packageInfo.requestedPermissions != null ? packageInfo.requestedPermissions : new String[0];

		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Could not get manifest permissions for package "
					+ packageName);
		}
	}

}
