package com.qk.plugin.customservice.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;

public class GBUtils {
	// Bytes held in the app's internal and external cache folders
	public static long getTotalCacheSize(Context context) {
		long size = getFolderSize(context.getCacheDir());
		size += getFolderSize(context.getExternalCacheDir());
		return size;
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	// Answers the page: its handler callJsFunction gets the JSON, always on the UI thread
	public static void callJsFunc(final JSONObject jsonObject, final WebView webView, Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript("callJsFunction(" + jsonObject.toString() + ")", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
					}
				});
			}
		});
	}
}
