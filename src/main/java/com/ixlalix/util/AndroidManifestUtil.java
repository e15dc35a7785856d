package com.ixlalix.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;

import com.ixlalix.IdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Utility for Android Manifest
 * 
 */
public class AndroidManifestUtil {
	private static final String TAG = "AndroidManifestUtil";
	
    /**
     * Check a permission in AndroidManifest 
     *  
     * @param context application context
     * @param permission permission to check
     * @return true if the permission exists and is granted, false otherwise 
     */
	public static boolean checkPermission(Context context, String permission) {
		IdLog.d(TAG, "checkPermission: " + permission);
		// The single name is wrapped in a list so the one-permission path shares the lookup and
		// logging of checkPermissions.
		List<String> permissions = new ArrayList<String>();
		permissions.add(permission);
		return checkPermissions(context, permissions);
	}
	
	/**
	 * Check permissions in AndroidManifest
	 * 
	 * @param context application context
	 * @param permissions permissions to check
	 * @return true if all permissions exist and are granted, false if a permission does not exist or is not granted
	 */
	public static boolean checkPermissions(Context context, List<String> permissions) {
		IdLog.d(TAG, "Check permissions: " + permissions);
		

		// An empty list has nothing to fail and yields true. The loop stops at the first missing
		// or denied permission, so later entries are not checked.
		final PackageManager packageManager = context.getPackageManager();
		for (final String permission: permissions) {
			// getPermissionInfo throws NameNotFoundException when nothing on the device defines
			// the permission. An undeclared or misspelled name therefore returns false before the
			// grant check runs. The PermissionInfo itself is used only for logging.
			try {
				// Check a permission
				IdLog.d(TAG, "Check permission: " + permission);
				
				// Check permission's protection level
				PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
				IdLog.d(TAG, "Check permission : " + permission + " protection level : " + permissionInfo.protectionLevel);

				// The grant is checked for this app's own package name, not for whichever app
				// calls into it.
				int result = packageManager.checkPermission(permission, context.getPackageName());
				if (result != PackageManager.PERMISSION_GRANTED) {
					IdLog.e(TAG, "Not granted permission : " + permission);
					return false;
				}
			} catch (NameNotFoundException e) {
				IdLog.e(TAG, "Not found permission : " + permission);
				return false;
			}
		}
		
		return true;

	}

	/**
	 * Check an activity in AndroidManifest
	 * 
	 * @param context application context
	 * @param activityName activity to check
	 * @return true if an activity to check exists in manifest, false if an activity does not exists
	 */
	public static boolean checkActivity(Context context, String activityName) {
		IdLog.d(TAG, "checkActivity: " + activityName);
		List<String> activityNames = new ArrayList<String>();
		// The same wrapping is used for services and receivers, so all single checks log and fail
		// exactly like their list forms.
		activityNames.add(activityName);
		return checkActivities(context, activityNames);
	}
	
	/**
	 * Check activities in AndroidManifest
	 * 
	 * @param context application context
	 * @param activityNames activities to check
	 * @return true if all activities in manifest exists, false if an activity does not exists
	 */
	public static boolean checkActivities(Context context, List<String> activityNames) {
		IdLog.d(TAG, "Check activities: " + activityNames);
		
		final PackageManager packageManager = context.getPackageManager();
		// An empty list yields true, and the first missing activity ends the loop with false.
		for (final String activityName: activityNames) {
			// Check an activity
			IdLog.d(TAG, "Check activity : " + activityName);
			
			try {
				// ComponentName(context, name) binds the class name to this app's package, so only
				// components of this app are found. The name must be the full class name. The
				// returned info is discarded because only the exception matters.
				packageManager.getActivityInfo(new ComponentName(context, activityName), PackageManager.GET_META_DATA);

			} catch (NameNotFoundException e) {
				IdLog.e(TAG, "Not found Activity : " + activityName);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Check a service in AndroidManifest
	 * 
	 * @param context application context
	 * @param serviceName service to check
	 * @return true if the service exists, false if the service does not exist
	 */
	public static boolean checkService(Context context, String serviceName) {
		IdLog.d(TAG, "checkService: " + serviceName);
		List<String> serviceNames = new ArrayList<String>();
		serviceNames.add(serviceName);
		return checkServices(context, serviceNames);
	}
	
	/**
	 * Check services in AndroidManifest
	 * 
	 * @param context application context
	 * @param serviceNames services to check
	 * @return true if all services exist, false if a service does not exist
	 */
	public static boolean checkServices(Context context, List<String> serviceNames) {
		IdLog.d(TAG, "Check services: " + serviceNames);
		
		final PackageManager packageManager = context.getPackageManager();
		for (final String serviceName: serviceNames) {
			// Check a service
			IdLog.d(TAG, "Check Service : " + serviceName);
			
			try {
				// As with activities, the lookup is limited to this app's package, and only the
				// absence of NameNotFoundException is used.
				packageManager.getServiceInfo(new ComponentName(context, serviceName), PackageManager.GET_META_DATA);

			} catch (NameNotFoundException e) {
				IdLog.e(TAG, "Not found service : " + serviceName);
				return false;
			}
		}
		
		return true;
	}


	/**
	 * Check a broadcast receiver in AndroidManifest
	 * 
	 * @param context application context
	 * @param receiverName receiver to check
	 * @return true if the receiver exists, false if the receiver does not exist
	 */
	public static boolean checkBroadcastReceiver(Context context, String receiverName) {
		IdLog.d(TAG, "checkBroadcastReceiver: " + receiverName);
		List<String> receiverNames = new ArrayList<String>();
		receiverNames.add(receiverName);
		return checkBroadcastReceivers(context, receiverNames);
	}
	
	/**
	 * Check broadcast receivers in AndroidManifest
	 * 
	 * @param context application context
	 * @param receiverNames broadcast receivers to check
	 * @return true if all receivers exist, false if a receiver does not exist
	 */
	public static boolean checkBroadcastReceivers(Context context, List<String> receiverNames) {
		IdLog.d(TAG, "Check receivers: " + receiverNames);
		
		final PackageManager packageManager = context.getPackageManager();
		for (final String receiverName: receiverNames) {
			// Check a receiver
			IdLog.d(TAG, "Check Receiver : " + receiverName);
			
			try {
				// As with activities, the lookup is limited to this app's package, and only the
				// absence of NameNotFoundException is used.
				packageManager.getReceiverInfo(new ComponentName(context, receiverName), PackageManager.GET_META_DATA);

			} catch (NameNotFoundException e) {
				IdLog.e(TAG, "Not found Receiver : " + receiverName);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Check a broadcast receivers in AndroidManifest
	 * 
	 * @param context application context
	 * @param intent intent to check
	 * @return true if a receiver for the intent exists, false if no receiver with the intent exists
	 */
	public static boolean checkBroadcastReceiverIntent(Context context, Intent intent) {
		IdLog.d(TAG, "Check receivers: " + intent);

		final PackageManager packageManager = context.getPackageManager();
		// queryBroadcastReceivers searches every installed package. True means some receiver
		// anywhere matches the intent, not necessarily one declared by this app.
		List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		// Both null and an empty list mean no receiver matched.
		if (resolveInfos == null || resolveInfos.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

}
