package com.qk.plugin.customservice.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.qk.plugin.customservice.utils.EventCenter;
import com.qk.plugin.customservice.utils.FileUtil;
import com.qk.plugin.customservice.utils.GBUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class QKJS_JAVA {
    private Context mContext;
    private final WebView webview;

    public QKJS_JAVA(Context mContext, WebView webview) {
        this.mContext = mContext;
        this.webview = webview;
    }

    // Dispatches a JS bridge action; most actions are forwarded as EventBus events with a numeric code.
    @JavascriptInterface
    public String callAndroidFunction(String callback) {
        try {
            JSONObject jsonObject = new JSONObject(callback);
            String action = jsonObject.optString("action");
            Log.e("qk.cs", "action is: " + action);
            Log.e("qk.cs", "params is: " + callback);
            JSONObject params = jsonObject.optJSONObject("params");
            JSONObject data = jsonObject.optJSONObject("data");
            switch (action) {
                case "closeService":
                    EventBus.getDefault().post(new EventCenter("", 174));
                    break;
                case "selectImage":
                    EventBus.getDefault().post(new EventCenter(params, 175));
                    break;
                case "callCamera":
                    EventBus.getDefault().post(new EventCenter(params, 162));
                    break;
                case "setActionBarColor":
                    EventBus.getDefault().post(new EventCenter(params, 166));
                    break;
                case "setNavigationBarColor":
                    EventBus.getDefault().post(new EventCenter("", 167));
                    break;
                case "pageLoaded":
                    EventBus.getDefault().post(new EventCenter("", 161));
                    break;
                case "showSoftInput":
                    EventBus.getDefault().post(new EventCenter("", 164));
                    break;
                case "hideSoftInput":
                    EventBus.getDefault().post(new EventCenter("", 165));
                    break;
                case "copyText":
                    EventBus.getDefault().post(new EventCenter(jsonObject, 168));
                    break;
                case "clearCache":
                case "clearWebViewCache":
                    EventBus.getDefault().post(new EventCenter(params, 169));
                    break;
                case "getNetType":
                    return Integer.toString(getNetWorkStatus(mContext));
                case "getVersion":
                    return getLocalVersion(mContext);
                case "getWebViewCacheSize":
                    try {
                        GBUtils.getInstance();
                        Log.e("gamebox", "cacheSize" + GBUtils.getTotalCacheSize(mContext));
                        GBUtils.getInstance();
                        return GBUtils.getTotalCacheSize(mContext) + "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "0";
                    }
                case "showNotification":
                    EventBus.getDefault().post(new EventCenter(params, 170));
                    break;
                case "downloadFile":
                    downLoadFile(mContext, data.optString("url"), data.optString("MimeType"), data.optString("Title"), data.optString("Description"));
                    break;
                case "QQ_joinGroup":
                    joinQQGroup(mContext, data.optString("key"));
                    break;
                case "pushMessage":
                    EventBus.getDefault().post(new EventCenter(data, 171));
                    EventBus.getDefault().post(new EventCenter(true, 178));
                    break;
                case "showFloat":
                    EventBus.getDefault().post(new EventCenter(data, 176));
                    break;
                case "hideFloat":
                    EventBus.getDefault().post(new EventCenter("", 177));
                    break;
                case "showFloatPoint": {
                    boolean result = data.optBoolean("show");
                    EventBus.getDefault().post(new EventCenter(result, 178));
                    break;
                }
                case "openUrl": {
                    String str = data.optString("data");
                    EventBus.getDefault().post(new EventCenter(str, 180));
                    break;
                }
                case "qrcode":
                    EventBus.getDefault().post(new EventCenter("", 181));
                    break;
                case "setBottomViewColor":
                    EventBus.getDefault().post(new EventCenter(data.toString(), 183));
                    break;
                case "playSound": {
                    String str2 = data.optString("data");
                    EventBus.getDefault().post(new EventCenter(str2, 184));
                    break;
                }
                case "showWaitPage":
                    EventBus.getDefault().post(new EventCenter("", 185));
                    break;
                case "setMedia":
                    EventBus.getDefault().post(new EventCenter(data.toString(), 186));
                    break;
                default:
                    break;
            }
            return "1";
        } catch (Exception e2) {
            e2.printStackTrace();
            return "0";
        }
    }

    private void downLoadFile(Context mContext, String downLoadUrl, String MimeType, String Title, String Description) {
        try {
            int beginIndex = downLoadUrl.lastIndexOf("/");
            String fileName = downLoadUrl.substring(beginIndex + 1);
            Uri resource = Uri.parse(downLoadUrl);
            DownloadManager dm = (DownloadManager) mContext.getSystemService("download");
            DownloadManager.Request request = new DownloadManager.Request(resource);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            Uri path = getDownloadPath(mContext, fileName);
            Log.e("path", path.toString());
            request.setDestinationUri(path);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setShowRunningNotification(true);
            request.setNotificationVisibility(1);
            request.setTitle(Title);
            request.setDescription(Description);
            request.setMimeType(MimeType);
            dm.enqueue(request);
            mContext.registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getAppName(Context cxt) {
        String appName = "quick_service";
        try {
            PackageManager packageManager = cxt.getPackageManager();
            ApplicationInfo applicationInfo = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), 128);
            String applicastionName = applicationInfo.loadLabel(packageManager) + "";
            return "quick_" + applicastionName;
        } catch (Exception e) {
            e.printStackTrace();
            return appName;
        }
    }

    private Uri getDownloadPath(Context mContext, String fileName) {
        File path;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            String appName = getAppName(mContext);
            path = new File(Environment.getExternalStorageDirectory(), appName);
        } else {
            path = mContext.getApplicationContext().getFilesDir();
        }
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(path, fileName);
        if (!isInsideFolder(path, file)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        Uri uri = Uri.fromFile(file);
        return uri;
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void installAPK(Uri apk, Context mContext, String MIMEType) {
        if (Build.VERSION.SDK_INT < 23) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setType("application/vnd.android.package-archive");
            intent.setData(apk);
            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            intent.setFlags(268435456);
            mContext.startActivity(intent);
            return;
        }
        File FullFilePath = null;
        String path = FileUtil.getFilePathFromURI(mContext, apk);
        Log.e("fileAbsolutePath", path);
        File file = new File(path);
        if (file.exists()) {
            FullFilePath = file;
            openFile(FullFilePath, mContext);
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        DownloadCompleteReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                DownloadManager dm = (DownloadManager) context.getSystemService("download");
                long downloadId = intent.getLongExtra("extra_download_id", -1L);
                if (dm.getUriForDownloadedFile(downloadId) != null) {
                    Uri apk = dm.getUriForDownloadedFile(downloadId);
                    apk.getLastPathSegment();
                    QKJS_JAVA.this.installAPK(apk, context, "");
                }
            }
        }
    }

    public boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 8192);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getLocalVersion(Context context) {
        int versionCode = 0;
        try {
            Context ctx = context.getApplicationContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Integer.toString(versionCode);
    }

    public String getMIMEType(File file) {
        String name = file.getName();
        int i = name.lastIndexOf(".");
        String end = name.substring(i + 1, name.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
    }

    public int getNetWorkClass(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        int networkType = telephonyManager.getNetworkType();
        switch (networkType) {
            case 11:
                return 2;
            case 13:
                return 4;
            case 15:
                return 3;
            default:
                return 6;
        }
    }

    public int getNetWorkStatus(Context context) {
        int netWorkClass = 0;
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }
        int nType = networkInfo.getType();
        if (nType == 1) {
            netWorkClass = 5;
        } else if (nType == 0) {
            netWorkClass = getNetWorkClass(context);
        }
        return netWorkClass;
    }

    public boolean joinQQGroup(Context mContext, String key) {
        boolean flag;
        if (checkApkExist(mContext, "com.tencent.mobileqq")) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
            try {
                mContext.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void openFile(File file, Context mContext) {
        Intent intent = new Intent();
        intent.addFlags(268435456);
        intent.setAction("android.intent.action.VIEW");
        String type = getMIMEType(file);
        // From Android 7 a file:// URI may not leave the app: the file goes through the FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", file), type);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
