/*
 * Tells whether the user lets this app post notifications, using the support library's compat
 * wrapper.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class PermissionUtils {
	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
}
