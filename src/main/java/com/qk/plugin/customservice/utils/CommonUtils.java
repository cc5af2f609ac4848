/*
 * Small helpers for the chat: the device language, whether a network is connected, and conversions
 * between base64 text and image files or bitmaps.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class CommonUtils {
	public static String getLocalLang(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the info is null, which reads as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Writes the decoded image to external storage under dir/name
	public static void base64_Image(String base64, String dir, String name) throws IOException {
		byte[] bytes;
		try {
			// A malformed input is rethrown as IOException, so callers handle a single exception
			// type.
			bytes = Base64.decode(base64, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad base64 image", e);
		}
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		// An existing folder skips mkdirs; if mkdirs fails, the method stops before any file is
		// opened.
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("Cannot make " + folder);
		}
		// An existing file with the same name is overwritten.
		OutputStream out = new FileOutputStream(new File(folder, name));
		try {
			out.write(bytes);
		} finally {
			// Closing in finally releases the file even when write throws.
			out.close();
		}
	}

	public static String file2Base64(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FileUtil.copy closes both the file stream and out.
		FileUtil.copy(new FileInputStream(file), out);
		// NO_WRAP keeps the encoded text on a single line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * JPEG as base64; the more images go to the page together, the lower the quality of each:
	 * 100 for one, 50 for two.
	 */
	public static String bitmap2Base64(Bitmap bitmap, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Integer division sets the quality: 3 images give 33 and 4 give 25. A count of 0 or below
		// is treated as 1, which gives 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100 / Math.max(count, 1), out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
