package com.Mivolin.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.Mivolin.App;
import com.Mivolin.gui.R;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class OsHelper {

	private static final String TAG = "1m_rOsHelper";

	/**
	 * @return language code of the default locale, e.g. "ru" for Russian and "en" for English
	 */
	public static String getCurLanguage() {

		return Locale.getDefault().getLanguage();
	}

	public static boolean isCoreServiceRunning() {

		// The service name comes from the coreServiceName string resource.
		return App.isServiceRunning(App.getContext().getResources().getString(R.string.coreServiceName));
	}

	/**
	 * Works only if GET_TASKS permission is set in manifest 
	 */
	public static String getTopActivityPackageName(Context context) {

		// get(0) throws when the running task list comes back empty.
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
	}

	/**
	 * Works only if GET_TASKS permission is set in manifest 
	 */
	public static String getTopActivityClassName(Context context) {

		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName();

	}

	/**
	 * Works only if GET_TASKS permission is set in manifest
	 * 
	 * Takes 100 first activities. If activity wasn't found in this list, returns false. 
	 */
	public static boolean isActivityRunning(Context context, String activityClassNameToCompare) {
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the base activity of each of the first 100 tasks is compared. An activity that is
		// not at the root of its task is not found.
		List<RunningTaskInfo> activitiesList = activityManager.getRunningTasks(100);
		
		for (Iterator<RunningTaskInfo> iterator = activitiesList.iterator(); iterator.hasNext();) {
		
			RunningTaskInfo curActivity = (RunningTaskInfo) iterator.next();

			App.printDebugLogToConsole(TAG, "isActivityRunning() curActivity.baseActivity.getClassName() = " +  curActivity.baseActivity.getClassName()); 
			
			if(curActivity.baseActivity.getClassName().equals(activityClassNameToCompare)) {
			
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @return package name of own Android application
	 */
	public static String getOwnPackageName(Context context) {

		return context.getPackageName();
	}

	/**
	 * Works only if GET_TASKS permission is set in manifest 
	 */
	public static boolean isAnyActivityOfOwnApplicationAtTop(Context context) {
		
		// Queries the running tasks twice: once for this log line and once for the package check.
		App.printDebugLogToConsole(TAG, "isAnyActivityOfOwnApplicationAtTop() activity class name = " +  getTopActivityClassName(context)); 
		return getTopActivityPackageName(context).equals(getOwnPackageName(context));	
	}

	public static String getDeviceMac(Context context) {
		
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Reads the MAC from the current Wi-Fi connection info.
		return wifiManager.getConnectionInfo().getMacAddress();
	}
}
