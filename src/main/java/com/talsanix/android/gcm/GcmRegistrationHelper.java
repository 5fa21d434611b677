package com.talsanix.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

public final class GcmRegistrationHelper {
	private static final String RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

	/** Throws IllegalStateException when the manifest lacks what push messages need */
	public static void checkManifest(Context context) {
		String[] permissions;
		try {
			permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get manifest permissions for package " + context.getPackageName());
		}
		if (permissions == null || !Arrays.asList(permissions).contains(RECEIVE_PERMISSION)) {
			throw new IllegalStateException("Permission " + RECEIVE_PERMISSION + " is required for push messages");
		}
	}
}
