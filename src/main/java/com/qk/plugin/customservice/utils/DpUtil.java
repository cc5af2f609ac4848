package com.qk.plugin.customservice.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DpUtil {
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	// Screen width in pixels
	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	// Screen height in pixels
	public static int getScreenHeight1(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	// Status bar height in dp, 0 when the system names none
	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId <= 0) {
			return 0;
		}
		return (int) (context.getResources().getDimensionPixelSize(resourceId) / getDisplayMetrics(context).density);
	}
}
