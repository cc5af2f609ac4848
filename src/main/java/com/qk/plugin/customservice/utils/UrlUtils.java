/*
 * String helpers for app meta-data and URLs. getMetaData reads a manifest meta-data string and
 * trims a two-character prefix. getLastName returns the last path segment. getParam looks a key up
 * in the map from urlSplit, which uses truncateUrlPage to keep the text after the last '?' before
 * splitting it into key/value pairs.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class UrlUtils {
	// Returns the meta-data value without its first two characters, or "0" when absent
	public static String getMetaData(Context context,String value){
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData=info.metaData;
			 if(metaData==null){
			    	return "0";
			  }
			String metaString=metaData.getString(value);
			// A one-character value is kept whole. "ab123" becomes "123", while a two-character
			// value becomes empty and so turns into "0".
			if (metaString!=null&&metaString.length()>1) {
				metaString = metaString.substring(2, metaString.length());
			}
			if(TextUtils.isEmpty(metaString)){
				metaString="0";
			}
			return metaString;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "0";
	}
	
	public static String getLastName(String path){
		// split drops trailing empty pieces, so "a/b/" gives "b" and "a/b/c.png" gives "c.png".
		String[] p = path.split("/");
		return p[p.length - 1];
	}
	
	public static String getParam(String url ,String param){
		return urlSplit(url).get(param);
	}
	
	private static String truncateUrlPage(String strURL) {
		String strAllParam = null;
		String[] arrSplit = null;
		strURL = strURL.trim();
		arrSplit = strURL.split("[?]");
		if (strURL.length() > 1) {
			if (arrSplit.length > 1) {
				// The loop keeps only the last '?' segment: "p?a=1?b=2" gives "b=2"; no '?', or
				// only a trailing '?', gives null.
				for (int i = 1; i < arrSplit.length; i++) {
					strAllParam = arrSplit[i];
				}
			}
		}
		return strAllParam;
	}

	public static Map<String, String> urlSplit(String strUrlParam) {
		Map<String, String> mapRequest = new HashMap<String, String>();
		String[] arrSplit = null;
		strUrlParam = truncateUrlPage(strUrlParam);
		if (strUrlParam != null) {
			arrSplit = strUrlParam.split("[&]");
			for (String strSplit : arrSplit) {
				String[] arrSplitEqual = null;
				// Text after a second '=' is dropped ("a=1=2" stores "1"). A later duplicate key
				// overwrites an earlier one, and nothing is URL-decoded.
				arrSplitEqual = strSplit.split("[=]");
				if (arrSplitEqual.length > 1) {
					mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);
				} else {
					// A bare key such as "flag" maps to "", while the empty pieces left by "&&"
					// are skipped.
					if (!arrSplitEqual[0].isEmpty()) {
						mapRequest.put(arrSplitEqual[0], "");
					}
				}
			}
		}
		return mapRequest;
	}
}
