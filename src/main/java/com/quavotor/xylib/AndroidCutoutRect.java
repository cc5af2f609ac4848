/*
 * Works out where a display cutout (notch) sits and how much screen is left around it, in pixels.
 * GetNotchHeight first asks the platform DisplayCutout API on Android 9+, then falls back to
 * vendor probes chosen by Build.MANUFACTURER. GetRectArea always uses the vendor probes and turns
 * the notch size into a six-value layout rectangle for the current rotation. Every helper reads
 * the static mMainActivity, so SetMainActivity, GetRectArea or the fallback path of GetNotchHeight
 * must have stored an activity before GetFullScreenRect, GetScreenRotation, GetScreenWH or
 * GetTargetSdkVer are called on their own.
 */
package com.quavotor.xylib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * All parameters are in pixels, the origin is the upper left corner.
 * Layout order left border -> top border -> uncut width -> height -> full screen width -> height
 */
public class AndroidCutoutRect {

	//Get full screen
	public static int[] GetFullScreenRect() {
		WindowManager windowManager = (WindowManager) mMainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		// Only indices 2 and 3 are filled, with the default display's width and height; 0 and 1
		// stay 0 because the full screen starts at the origin.
		int[] rect = new int[4];
		rect[2] = dm.widthPixels;
		rect[3] = dm.heightPixels;
		return rect;
	}

	//Get the height of notch
	public static int GetNotchHeight(Activity app) {
		//Return value
		int result = 0;

		Log.e(TAG, String.format("GetNotchHeight: %s", app == null? "null":"not null"));

		// On Android 9+ with a cutout this path returns early. A null root inset (view not yet
		// attached), no cutout, or an older release falls through to the vendor probes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {// 28
			final View decor = app.getWindow().getDecorView();
			WindowInsets windowInsets = decor.getRootWindowInsets();
			if(windowInsets != null) {
				DisplayCutout cutout = windowInsets.getDisplayCutout();
				if (cutout != null) {
					List<Rect> rects = cutout.getBoundingRects();

					for (Rect r : rects)
						Log.e("notch","rect:" + r);

					int top = cutout.getSafeInsetTop();
					int bottom = cutout.getSafeInsetBottom();
					int left = cutout.getSafeInsetLeft();
					int right = cutout.getSafeInsetRight();
					Log.e(TAG, String.format("getSafeInsetTop: %d, getSafeInsetBottom = %d, getSafeInsetLeft = %d, getSafeInsetRight = %d",top,bottom,left,right));

					// 刘海所在矩形区信息, 获取第0个矩形区域来判断，暂时没考虑异形屏情况
					Rect rect = rects.get(0);
					Log.e(TAG, String.format("getBoundingRects[0] left: %d, right = %d, bottom = %d, top = %d",rect.left,rect.right, rect.bottom, rect.top));

					// Portrait measures the cutout from the top or bottom edge it is nearer to;
					// landscape from the left or right edge.
					final int orientation = decor.getResources().getConfiguration().orientation;
					// 竖屏
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						// Takes the far side of the cutout, measured from the nearer edge. With
						// decor height 2340 and a cutout from top 0 to bottom 80, 0 < 2340 - 80,
						// so the result is 80. A cutout from 2260 to 2340 fails the test and gives
						// 2340 - 2260 = 80.
						result = rect.top < decor.getHeight() - rect.bottom ? rect.bottom : decor.getHeight() - rect.top;
					} else {//横屏
						// Same rule across the width, e.g. a cutout from left 0 to right 90 on a
						// 2340-wide decor gives 90.
						result = rect.left < decor.getWidth() - rect.right ? rect.right : decor.getWidth() - rect.left;
					}
					return result;
				}
				else Log.e(TAG, String.format("dsp: == null"));
			}
			else Log.e(TAG, String.format("wininset: == null"));
		}

		result = 0;
		// Stored here because the vendor helpers below read mMainActivity rather than taking the
		// activity as a parameter.
		mMainActivity = app;
		String manufacturer = Build.MANUFACTURER.toUpperCase();
		// Build.MANUFACTURER is upper-cased before matching the ROM_ constants; a manufacturer
		// matching none of them yields 0.
		if(manufacturer.equals(ROM_HUAWEI))
			result = getHuaWeiNotchHeight();
		else if(manufacturer.equals(ROM_VIVO))
			result = getVIVONotchHeight();
		else if(manufacturer.equals(ROM_MIUI))
			result = getMIUINotchHeight();
		else if(manufacturer.equals(ROM_OPPO))
			result = getOPPONotchHeight();

		return result;
	}

	//Get safe area
	public static int[] GetRectArea(Activity app) {
		int[] result;
		mMainActivity = app;
		GetTargetSdkVer();

		String manufacturer = Build.MANUFACTURER.toUpperCase();
		// Only index 1 of the vendor result, the notch size, is used below. The Huawei helper
		// checks for a notch itself and, without one, returns the full-screen rect, whose index 1
		// is 0. Other makers are checked before their helper runs, and any unmatched case gets a
		// zeroed pair, so the insets are 0.
		if (manufacturer.equals(ROM_HUAWEI))
			result = RectSize_HuaWei();
		else if(manufacturer.equals(ROM_VIVO) && isCutout_VIVO())
			result = RectSize_VIVO();
		else if(manufacturer.equals(ROM_MIUI) && isCutout_MIUI())
			result = RectSize_MIUI();
		else if(manufacturer.equals(ROM_OPPO) && isCutout_OPPO())
			result = RectSize_OPPO();
		else
			result = new int[2];

		int[] fullRect = GetFullScreenRect();
		int rot = GetScreenRotation();

		//result[1] holds the notch size, it is taken off twice
		result[1] *= 2;

		// Layout is left, top, usable width, usable height, full width, full height. Example at
		// ROTATION_0 on 1080x2340 with a notch of 80: the doubled 160 gives {0, 160, 1080, 2180,
		// 1080, 2340}.
		int[] rect = new int[6];
		if (rot == Surface.ROTATION_0)
		{
			// At 0 the notch is at the top, so the usable area starts below the doubled notch size.
			rect[1] = result[1];
			rect[2] = fullRect[2];
			rect[3] = fullRect[3] - result[1];
		}
		else if (rot == Surface.ROTATION_90)
		{
			// At 90 the notch is on the left, so the usable area starts right of the doubled size
			// and the width shrinks by it.
			rect[0] = result[1];
			rect[2] = fullRect[2] - result[1];
			rect[3] = fullRect[3];
		}
		else if (rot == Surface.ROTATION_180)
		{
			// At 180 the notch is at the bottom, so only the height shrinks.
			rect[2] = fullRect[2];
			rect[3] = fullRect[3] - result[1];
		}
		else
		{
			// Remaining case, ROTATION_270: only the width shrinks and left stays 0, so the notch
			// is treated as lying on the right.
			rect[2] = fullRect[2] - result[1];
			rect[3] = fullRect[3];
		}
		// The last two entries always carry the unmodified full screen size.
		rect[4] = fullRect[2];
		rect[5] = fullRect[3];

		return rect;
	}

	/**
	 * Get the rotation of the default display,
	 * one of Surface.ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 (0 to 3)
	 */
	public static int GetScreenRotation() {
		WindowManager windowManager = (WindowManager) mMainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		return rotation;
	}

	//Get the screen default forward width and height
	public static int[] GetScreenWH() {
		WindowManager windowManager = (WindowManager) mMainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Width and height are those the default display reports for its current rotation.
		return new int[] { dm.widthPixels, dm.heightPixels };
	}


	public static int GetTargetSdkVer() {
		//SDK version
		Context applicationcontext = mMainActivity.getApplicationContext();

		int targetSdk = 0;
		try {
			final PackageInfo info = applicationcontext.getPackageManager().getPackageInfo(applicationcontext.getPackageName(), 0);
			final ApplicationInfo ai = info.applicationInfo;
			// Stays 0 when the package cannot be found, since the exception is only printed.
			targetSdk = ai.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return targetSdk;
	}


	/**
	 * Returns {screen height, notch height} read from HwNotchSizeUtil through reflection. When
	 * hasNotchInScreen reports false it returns the four-value full-screen rect instead, and any
	 * reflection failure leaves {0, 0}.
	 */
	static int[] RectSize_HuaWei()
	{
		if(!isCutout_HuaWei()) {
			return GetFullScreenRect();
		}

		Context applicationcontext = mMainActivity.getApplicationContext();

		//Return value
		int[] resultValue = new int[2];

		try {
			final String className = "com.huawei.android.util.HwNotchSizeUtil";
			Class<?> cls = applicationcontext.getClassLoader().loadClass(className);
			Method get = cls.getMethod("getNotchSize");
			int[] notchSize = (int[]) get.invoke(cls);
			// Only index 1 of getNotchSize's array is kept, as the notch size.
			resultValue = new int[] { GetScreenWH()[1], notchSize[1] };
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "getNotchSize ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "getNotchSize NoSuchMethodException");
		} catch (Exception e) {
			Log.e(TAG, "getNotchSize Exception");
		}

		return resultValue;
	}


	static int[] RectSize_MIUI()
	{
		Context applicationcontext = mMainActivity.getApplicationContext();

		// notch_height is looked up as a framework dimension; getIdentifier gives 0 when it is
		// absent, which leads to the {0, 0} result.
		int resourceId = applicationcontext.getResources().getIdentifier("notch_height", "dimen", "android");
		int[] screenWH = GetScreenWH();
		if (resourceId > 0) {
			return new int[]{ screenWH[1], applicationcontext.getResources().getDimensionPixelSize(resourceId) };
		}
		return new int[2];
	}

	static int[] RectSize_OPPO()
	{
		if(!isCutout_OPPO())
			return GetScreenWH();
		// The notch size here is the fixed value 80, paired with the screen height.
		return new int[] { GetScreenWH()[1], 80 };
	}


	static int[] RectSize_VIVO()
	{
		if(!isCutout_VIVO())
			return GetScreenWH();
		Resources resources = mMainActivity.getResources();
		// The notch size is taken as the framework status bar height in pixels.
		int result = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
		int[] fullRect = GetFullScreenRect();

		int rot = GetScreenRotation();
		if (rot == Surface.ROTATION_0)
			return new int[] { fullRect[2], result };
		else if (rot == Surface.ROTATION_90)//Rotate clockwise 90°
			return new int[] { fullRect[2], result };
		else if (rot == Surface.ROTATION_270)//270°
			return new int[] { fullRect[2], result };
		else
			return new int[] { fullRect[2], result };
	}

	/**
	 * Stores the activity that every helper reading mMainActivity depends on; call it before the
	 * standalone getters.
	 */
	public static void SetMainActivity(Activity app) {
		mMainActivity = app;
	}


	/*************************
	Lay the window out into the display cutout area
	*************************/
	@TargetApi(28)
	public static void applyNotchAfterPie(Activity activity) {
		Log.e(TAG, String.format("applyNotchAfterPie: %s", activity == null? "null":"not null"));

		// Below Android 9 nothing happens. The window changes are posted to the UI thread because
		// window and view attributes must be changed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Window window = activity.getWindow();
					window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
					Log.e(TAG, String.format("setSystemUiVisibility: %s",""));

					WindowManager.LayoutParams lp = window.getAttributes();
					// SHORT_EDGES lets the window content extend into a cutout on the short edges
					// of the screen.
					lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					window.setAttributes(lp);
				}
			});
		}
	}


	/*************************
	Get the height of a notch
	*************************/

	static int getHuaWeiNotchHeight() {
		//Return value
		int resultValue = 0;

		if(!isCutout_HuaWei())
			return 0;

		Context applicationcontext = mMainActivity.getApplicationContext();
		try {
			final String className = "com.huawei.android.util.HwNotchSizeUtil";
			Class<?> cls = applicationcontext.getClassLoader().loadClass(className);
			Method get = cls.getMethod("getNotchSize");
			// Index 1 of the array from getNotchSize becomes the height.
			resultValue = ((int[]) get.invoke(cls))[1];
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "getNotchSize ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "getNotchSize NoSuchMethodException");
		} catch (Exception e) {
			Log.e(TAG, "getNotchSize Exception");
		} finally {
			// Returning from finally discards any exception, so the caller gets 0 whenever the
			// reflective call fails.
			return resultValue;
		}
	}

	static int getMIUINotchHeight() {
		if(!isCutout_MIUI())
			return 0;

		Context applicationcontext = mMainActivity.getApplicationContext();

		int result = 0;

		// Returns 0 when notch_height is not a framework dimension or when reading it throws.
		int resourceId = applicationcontext.getResources().getIdentifier("notch_height", "dimen", "android");
		RectSize_MIUI();
		if (resourceId > 0) {
			try {
				result = applicationcontext.getResources().getDimensionPixelSize(resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	static int getOPPONotchHeight() {
		if(!isCutout_OPPO())
			return 0;
		// Fixed 80 whenever the OPPO feature flag is present.
		return 80;
	}

	static int getVIVONotchHeight() {
		if(!isCutout_VIVO())
			return 0;
		Resources resources = mMainActivity.getResources();
		// Uses the framework status bar height as the notch height.
		return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
	}

	static boolean isCutout_HuaWei() {
		//Return value
		boolean canuse = false;

		Context applicationcontext = mMainActivity.getApplicationContext();

		try {
			final String className = "com.huawei.android.util.HwNotchSizeUtil";
			Class<?> cls = applicationcontext.getClassLoader().loadClass(className);
			Method get = cls.getMethod("hasNotchInScreen");
			// The boolean from hasNotchInScreen is the answer; any failure to load or call it
			// leaves false.
			canuse = (boolean) get.invoke(cls);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
		} catch (Exception e) {
			Log.e(TAG, "hasNotchInScreen Exception");
		} finally {
			Log.e(TAG, "RectSize_HuaWei: boolean:" + canuse);
			// The return in finally also swallows anything not caught above.
			return canuse;
		}
	}

	static boolean isCutout_MIUI() {
		//Return value
		boolean canuse = false;

		Context applicationcontext = mMainActivity.getApplicationContext();

		try {
			int resourceId = applicationcontext.getResources().getIdentifier("notch_height", "dimen", "android");
			if (resourceId > 0) {
				//MIUI has notched screen，Check that the height of the notch is greater than 0，
				//If it is 0, probably just checking the ID, but there is no curved screen
				int result = applicationcontext.getResources().getDimensionPixelSize(resourceId);
				if(result > 0)
					canuse = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return canuse;
		}
	}

	static boolean isCutout_OPPO() {
		Context applicationcontext = mMainActivity.getApplicationContext();
		// Relies only on the system feature flag, with no reflection.
		return applicationcontext.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
	}

	static boolean isCutout_VIVO() {
		//Return value
		boolean canuse = false;
		Context applicationcontext = mMainActivity.getApplicationContext();

		try {
			final String className = "android.util.FtFeature";
			Class<?> cls = applicationcontext.getClassLoader().loadClass(className);
			Method get = cls.getMethod("isFeatureSupport", int.class);
			// Asks FtFeature.isFeatureSupport about the notch bit; on any load or call failure
			// canuse stays false.
			canuse = (boolean) get.invoke(cls, NOTCH_IN_SCREEN_VOIO_MARK);
			Log.e(TAG, String.format("isCutout_VIVO %s", canuse));
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
		} catch (Exception e) {
			Log.e(TAG, "hasNotchInScreen Exception");
		}
		Log.e(TAG, "RectSize_VIVO: boolean:" + canuse);
		return canuse;
	}

	public static final boolean[] NoTouchPos = new boolean[]{true,false,false,false};

	/**
	 * Shared by all static helpers; holds whatever was last passed to SetMainActivity, GetRectArea
	 * or the fallback path of GetNotchHeight.
	 */
	private static Activity mMainActivity = null;
	private static final String TAG = "--------screenRectArea";

	public static final String ROM_MIUI = "MIUI";
	public static final String ROM_EMUI = "EMUI";
	public static final String ROM_OPPO = "OPPO";
	public static final String ROM_VIVO = "VIVO";
	public static final String ROM_QIKU = "QIKU";
	public static final String ROM_FLYME = "FLYME";
	public static final String ROM_SMARTISAN = "SMARTISAN";
	/**
	 * Compared against the upper-cased Build.MANUFACTURER in GetNotchHeight and GetRectArea.
	 */
	public static final String ROM_HUAWEI = "HUAWEI";

	private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";
	private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
	private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";
	private static final String KEY_VERSION_SMARTISAN = "ro.smartisan.version";
	private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";

	public static final int NOTCH_IN_SCREEN_VOIO_MARK = 0x00000020;//Is there a notch in the screen
	public static final int ROUNDED_IN_SCREEN_VOIO_MARK = 0x00000008;//Whether there are rounded corners on the screen
}
