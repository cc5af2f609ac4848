/*
 * Decides from the running-process list whether this app is in the foreground.
 */
package com.qk.plugin.customservice.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ClassUtil {
	// True while this app's process is the one the user sees
	public static boolean isForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// The process list can be null, and that case counts as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process whose name equals the package name is checked; if no entry matches,
			// the method returns false.
			if (process.processName.equals(context.getPackageName())) {
				// Any other importance, such as cached, gives false; the push test relies on this
				// to get a notification.
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
