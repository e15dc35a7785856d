package com.ixlalix.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlalix.IdLog;

import java.util.List;

/**
 * Here packageName is a URL scheme, resolved through ACTION_VIEW intents. Every lookup catches
 * exceptions and falls back to false, null, 0 or an empty string.
 */
public final class AppUtil {
	private static final String TAG = "AppUtil";
	
	private static final String SCHEME_DELIMETER = "://";
	
	
	private AppUtil() {}

	/**
	 * check if an application handling the given URL scheme is installed or not
	 * @param context application context
	 * @param packageName URL scheme of an application
	 * @return true if installed false otherwise
	 */
	public static boolean isInstalled(Context context, String packageName) {
		IdLog.d(TAG, "isInstalled: " + packageName);
		
		if(context == null) {
			return false;
		}
		
		boolean isApp = false;
		try {
			if(TextUtils.isEmpty(packageName)) {
				return false;
			}

			if(!packageName.contains(SCHEME_DELIMETER)) {
				packageName += SCHEME_DELIMETER;

			}
			final Uri packageUri = Uri.parse(packageName);
			final Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
			final PackageManager packageManager = context.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category, the same
			// set startActivity would resolve.
			final List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (appList == null) {
				IdLog.d(TAG, "isInstalled: " + packageName + " returns " + isApp);
				return false;
			}

			isApp = (appList.size() > 0);
			IdLog.d(TAG, "isInstalled: " + packageName + " returns " + isApp);
		} catch (Exception e) {
			IdLog.e(TAG, e.toString() ,e);
		}
		return isApp;
	}
	
	/**
	 * The scheme is resolved the same way as in isInstalled, and the package of the first matching
	 * activity is used. With several handlers, the choice depends on query order.
	 */
	private static PackageInfo getPackageInfo(Context context, String packageName) {
		IdLog.d(TAG, "getPackageInfo: " + packageName);
		
		if(context == null) {
			return null;
		}
		PackageInfo appInfo = null;
		try {
			if (TextUtils.isEmpty(packageName)) {
				return null;
			} else {
				if (!packageName.contains(SCHEME_DELIMETER)) {
					packageName += SCHEME_DELIMETER;
				}
				final Uri packageUri = Uri.parse(packageName);
				final Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
				final PackageManager packageManager = context.getPackageManager();
				final List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

				if (appList == null) {
					return null;
				} else {
					final boolean isApp = (appList.size() > 0);
					if(isApp) {
						// Flags 0 request no optional fields. The version fields read by the
						// callers are filled regardless.
						appInfo = context.getPackageManager().getPackageInfo(appList.get(0).activityInfo.packageName, 0);
					}
				}
			}
		} catch (Exception e) {
			IdLog.e(TAG, e.toString() ,e);
		}
		return appInfo;
	}

	
	/**
	 * Return an application version code
	 * @param context application context
	 * @param packageName URL scheme of an application to check
	 * @return version code if applicable, 0 otherwise
	 */
	public static int getAppVersionCode(final Context context, final String packageName) {
		IdLog.d(TAG, "getAppVersionCode: " + packageName);
		int versionCode = 0;
		try {
			final PackageInfo appInfo = getPackageInfo(context, packageName);
			if(appInfo != null) {
				versionCode = appInfo.versionCode;
				IdLog.d(TAG, "getAppVersionCode> " + versionCode);
			}
		} catch (Exception e) {
			IdLog.e(TAG, e.toString() ,e);
		}
		return versionCode;
	}
	
	/**
	 * Return an application version name
	 * 
	 * @param context application context
	 * @param packageName URL scheme of an application to check
	 * @return version name if applicable, empty string otherwise
	 */
	public static String getAppVersionName(final Context context, final String packageName) {
		IdLog.d(TAG, "getAppVersionName: " + packageName);
		String versionName = "";
		try {
			final PackageInfo appInfo = getPackageInfo(context, packageName);
			if(appInfo != null) {
				// versionName may be null, so it becomes the empty string the method promises.
				versionName = appInfo.versionName;
				if(versionName == null) {
					versionName = "";
				}
				IdLog.d(TAG, "getAppVersionName> " + versionName);
			}
		} catch (Exception e) {
			IdLog.e(TAG, e.toString() ,e);
		}
		return versionName;
	}
	
	/**
	 * Returns false when no activity handles the scheme or when starting fails. It returns true
	 * only after startActivity has returned.
	 */
	public static boolean launchApp(final Context context, String packageName) {
		IdLog.d(TAG, "launchApp: " + packageName);
		boolean result = true;
		try {
			// If the app is installed, launch it
			if(isInstalled(context, packageName)) {
				
				// The delimiter must be appended here the same way as in isInstalled, or the
				// launched intent would differ from the one checked.
				if (!packageName.contains(SCHEME_DELIMETER)) {
					packageName += SCHEME_DELIMETER;
				}
				
				final Uri packageUri = Uri.parse(packageName);
				final Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// NEW_TASK is required when context is not an Activity, such as an application
				// context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				result = false;
			}
		} catch (Exception e) {
			IdLog.e(TAG, e.toString() ,e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Run external app viewer
	 * 
	 * @param context
	 * @param uri Uri to open
	 */
	public static void launchViewer(final Context context, final String uri) {
		IdLog.d(TAG, "launchViewer: " + uri);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// setFlags replaces any existing flags with NEW_TASK alone. A failure, including
			// having no handler, is only logged, and the caller gets no signal.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception e) {
			IdLog.e(TAG, e.toString(), e);
		}
	}
	
	/**
	 * Kill application process
	 * 
	 */
	public static void killAppProcess() {
		IdLog.d(TAG, "killAppProcess()");
		// This ends the current process at once, so code after the call in the caller never runs.
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	/**
	 * Check if current application is in foreground
	 * 
	 * @param context
	 * @return true if current application is in foreground, false otherwise
	 */
	public static boolean isAppForeground(final Context context) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the topmost task is read. An empty list or a missing topActivity throws, is
			// caught and gives false. Newer platforms restrict getRunningTasks to the caller's own
			// tasks.
			String foregroundTaskPackageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
			IdLog.d(TAG, "isAppForeground: " + foregroundTaskPackageName);
	
			final String packageName = context.getPackageName();
			return packageName.equalsIgnoreCase(foregroundTaskPackageName);
		}
		catch (Exception e) {
			IdLog.e(TAG, e.toString() ,e);
		}
		return false;
	}
}
