/*
 * Reads a device identifier and hands an APK file to the system package installer, both through a
 * static activity that each entry point stores first. GetDeviceId returns the telephony id when
 * there is one, otherwise an MD5 hex digest of the Wi-Fi MAC or Android ID. installApk builds a
 * view intent for the file, using a FileProvider URI on Android 7+, grants URI access to every
 * matching installer and starts it.
 */
package com.quavotor.xylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.Stack;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AndroidTool {

	/**
	 * 获取设备唯一号
	 */
	public static String GetDeviceId(Activity app) {
		mMainActivity = app;
		
		// Tries the telephony id first. If it is empty, it falls back to a hash of the Wi-Fi MAC
		// (or of the Android ID where the MAC is the platform's placeholder).
		String deviceID = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); //phone状态读取权限
			// Any exception is swallowed and leaves deviceID empty, so the Wi-Fi path runs.
			deviceID = Stack.getDeviceId(telephonyManager);
		} catch (Exception e) {
			
		}
		if (!TextUtils.isEmpty(deviceID)) {
			return deviceID;
		}
		
		try {
			WifiManager wifiManager = (WifiManager) mMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			deviceID = info.getMacAddress();
			// From Android 6 every device reads the same placeholder MAC: the Android ID tells them apart
			if ("02:00:00:00:00:00".equals(deviceID)) {
				deviceID = Settings.Secure.getString(mMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			// Upper-casing and stripping colons normalize the value before hashing, e.g. aa:bb:cc
			// becomes AABBCC. A null MAC makes this throw, which is swallowed and leaves deviceID
			// null.
			deviceID = deviceID.toUpperCase();
			deviceID = deviceID.replace(":", "");
		} catch (Exception e) {
			
		}
		// An empty or null value is returned as is, without hashing.
		if (TextUtils.isEmpty(deviceID)) {
			return deviceID;
		}
		
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] bytesOfMessage = deviceID.getBytes("UTF-8");
			byte[] theDigest = messageDigest.digest(bytesOfMessage);
			for (byte b : theDigest) {
				// Masking gives 0 to 255, and values below 16 get a leading zero, so each byte
				// becomes two hex digits (byte 0x0A gives "0a") and the result has 32 characters.
				int v = b & 0xFF;
				if (v < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if MD5 or UTF-8 is unavailable.
		return "";
	}
	
	public static void SetMainActivity(Activity app) {
		mMainActivity = app;
	}
	
	/**
	 * 使用apk方式更新/安装apk 
	 * @param path	apk文件路径，为了兼容7.0+必须使用FileProvider
	 * @param app
	 */
	public static void installApk(String path, Activity app) {
		mMainActivity = app;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Uri data;
			Log.v("android", path);
			File file=new File(path);  
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
			{
				//这一步仍然需要配置xml中书写，xml中需要declear一个provider和配置文件路径。与android6.0的权限管理原理一致
				String packageName = mMainActivity.getApplicationContext().getPackageName() + ".fileProvider";
				Log.v("android", packageName);
				// The authority is the package name plus ".fileProvider" and must match a provider
				// declared for the app; otherwise getUriForFile throws and the catch below only
				// prints it.
				data = FileProvider.getUriForFile(mMainActivity, packageName, file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} 
			else 
			{
				data = Uri.fromFile(file);
				Log.v("android", file.getAbsolutePath());
			}
			
			intent.setDataAndType(data, "application/vnd.android.package-archive");

			//所有安装程序都得到授权
			List<ResolveInfo> resInfoList = mMainActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
			        String packageName = resolveInfo.activityInfo.packageName;
			        // Each activity that can handle the intent gets read and write access to the
			        // URI, on top of the read flag set on the intent.
			        mMainActivity.grantUriPermission(packageName, data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			
			// Any failure along the way is only printed, so the caller gets no signal that
			// installation did not start.
			mMainActivity.startActivity(intent);

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	private static Activity mMainActivity = null;
}
