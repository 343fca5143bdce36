// Stand-in for Google's GCM client library (gcm.jar): registration is done here in place of the
// push service, which hands a new registration id back to the app as the service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/** The app must declare the permission <package>.permission.C2D_MESSAGE. */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			if (info.permissions != null) {
				for (PermissionInfo permission : info.permissions) {
					if (permissionName.equals(permission.name)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// falls through to the error below
		}
		throw new IllegalStateException("Application does not define permission " + permissionName);
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes and stores a new registration id and broadcasts it to the app in a REGISTRATION
	 * intent (extra registration_id), as the push service does.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		String packageName = context.getPackageName();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(packageName);
		intent.addCategory(packageName);
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		// On a device the receiver's c2dm SEND permission would keep this out (only the push
		// service holds it); the Robolectric host does not apply it to manifest receivers.
		context.sendBroadcast(intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
