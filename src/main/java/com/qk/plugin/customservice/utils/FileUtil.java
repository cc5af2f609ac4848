package com.qk.plugin.customservice.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	/**
	 * A file URI gives its own path; content is copied into the cache folder, whose copy's path is
	 * returned. An unreadable URI gives "".
	 */
	public static String getFilePathFromURI(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = new File(context.getCacheDir(), new File(String.valueOf(uri.getLastPathSegment())).getName());
		try {
			copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// Copies all of in to out, then closes both
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
