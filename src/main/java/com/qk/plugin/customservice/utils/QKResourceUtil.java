/*
 * Looks up resource ids by name and type in the calling context's package, with one thin method
 * per resource type.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;

// Resources are found by name, so the plug-in needs no R class of the host app
public class QKResourceUtil {
	public static int getID(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getRawId(Context context, String name) {
		return getIdentifier(context, name, "raw");
	}

	public static int getAnimId(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// The lookup uses the context's own package, so in a host app the names resolve against
		// the host's resources. A name that is not found gives 0 instead of an exception.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
