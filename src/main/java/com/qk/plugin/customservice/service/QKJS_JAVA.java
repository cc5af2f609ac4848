/*
 * Exposes a JavaScript bridge to a WebView. Its one `@JavascriptInterface` method parses a JSON
 * message of action, params and data, then does one of three things: it posts an `EventCenter`
 * event with a numeric code on the default EventBus for other components to handle, it answers a
 * query (network type, version code, cache size) as a string, or it acts directly. The direct
 * actions are a file download and opening another app. A download is queued with `DownloadManager`
 * into a checked folder. A receiver registered at the same time hands the finished file to
 * `installAPK`, which opens it itself or through `openFile`.
 */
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
    /**
     * Context used for every system service, package lookup and `startActivity` call made by the
     * bridge methods.
     */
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
            // The message must be a JSON object: a malformed string throws here and the outer
            // catch returns "0". A missing "action" gives an empty string, which falls through to
            // default and returns "1".
            JSONObject jsonObject = new JSONObject(callback);
            String action = jsonObject.optString("action");
            Log.e("qk.cs", "action is: " + action);
            Log.e("qk.cs", "params is: " + callback);
            // `params` and `data` are null when absent. Actions that read fields of `data` then
            // throw a `NullPointerException`, so the call returns "0" without acting.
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
                    // `copyText` hands the whole message, not just `params`, to the event handler.
                    EventBus.getDefault().post(new EventCenter(jsonObject, 168));
                    break;
                case "clearCache":
                case "clearWebViewCache":
                    EventBus.getDefault().post(new EventCenter(params, 169));
                    break;
                case "getNetType":
                    // Answers with the numeric code from `getNetWorkStatus`, e.g. "5" on Wi-Fi or
                    // "0" when offline.
                    return Integer.toString(getNetWorkStatus(mContext));
                case "getVersion":
                    return getLocalVersion(mContext);
                case "getWebViewCacheSize":
                    try {
                        Log.e("gamebox", "cacheSize" + GBUtils.getTotalCacheSize(mContext));
                        // The cache size is computed twice, once for the log and once for the
                        // reply. Any failure replies "0".
                        return GBUtils.getTotalCacheSize(mContext) + "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "0";
                    }
                case "showNotification":
                    EventBus.getDefault().post(new EventCenter(params, 170));
                    break;
                case "downloadFile":
                    // The download runs in the background. `downLoadFile` catches its own errors,
                    // so this branch reports "1" even when nothing was queued.
                    downLoadFile(mContext, data.optString("url"), data.optString("MimeType"), data.optString("Title"), data.optString("Description"));
                    break;
                case "QQ_joinGroup":
                    joinQQGroup(mContext, data.optString("key"));
                    break;
                case "pushMessage":
                    // Posts the data under 171, then posts true under 178, the same code that
                    // `showFloatPoint` uses.
                    EventBus.getDefault().post(new EventCenter(data, 171));
                    EventBus.getDefault().post(new EventCenter(true, 178));
                    break;
                case "showFloat":
                    EventBus.getDefault().post(new EventCenter(data, 176));
                    break;
                case "hideFloat":
                    EventBus.getDefault().post(new EventCenter("", 177));
                    break;
                case "showFloatPoint":
                    EventBus.getDefault().post(new EventCenter(data.optBoolean("show"), 178));
                    break;
                case "openUrl":
                    EventBus.getDefault().post(new EventCenter(data.optString("data"), 180));
                    break;
                case "qrcode":
                    EventBus.getDefault().post(new EventCenter("", 181));
                    break;
                case "setBottomViewColor":
                    EventBus.getDefault().post(new EventCenter(data.toString(), 183));
                    break;
                case "playSound":
                    EventBus.getDefault().post(new EventCenter(data.optString("data"), 184));
                    break;
                case "showWaitPage":
                    EventBus.getDefault().post(new EventCenter("", 185));
                    break;
                case "setMedia":
                    EventBus.getDefault().post(new EventCenter(data.toString(), 186));
                    break;
                default:
                    break;
            }
            // Every action that does not return its own value, including unknown actions, reports
            // "1".
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    private void downLoadFile(Context mContext, String downLoadUrl, String MimeType, String Title, String Description) {
        try {
            int beginIndex = downLoadUrl.lastIndexOf("/");
            String fileName = downLoadUrl.substring(beginIndex + 1);
            Uri resource = Uri.parse(downLoadUrl);
            DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(resource);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // Throws `IllegalArgumentException` for a name that escapes the folder. The catch
            // below then skips the enqueue entirely.
            Uri path = getDownloadPath(mContext, fileName);
            Log.e("path", path.toString());
            request.setDestinationUri(path);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setShowRunningNotification(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(Title);
            request.setDescription(Description);
            request.setMimeType(MimeType);
            dm.enqueue(request);
            // A new receiver is registered after each enqueue, so the completion broadcast reaches
            // `installAPK`.
            mContext.registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getAppName(Context cxt) {
        // Folder name used when the label cannot be read.
        String appName = "quick_service";
        try {
            PackageManager packageManager = cxt.getPackageManager();
            ApplicationInfo applicationInfo = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
            String applicationName = applicationInfo.loadLabel(packageManager) + "";
            // The app label gets a fixed prefix. For example, label "Demo" gives the folder name
            // "quick_Demo".
            return "quick_" + applicationName;
        } catch (Exception e) {
            e.printStackTrace();
            return appName;
        }
    }

    private Uri getDownloadPath(Context mContext, String fileName) {
        File path;
        // With external storage mounted, files go to a folder named by `getAppName` at the storage
        // root. Otherwise they go to the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String appName = getAppName(mContext);
            path = new File(Environment.getExternalStorageDirectory(), appName);
        } else {
            path = mContext.getApplicationContext().getFilesDir();
        }
        // The folder is created on first use. The result of `mkdirs` is not checked.
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(path, fileName);
        // Rejects names such as "../x.apk" that resolve outside the chosen folder.
        if (!isInsideFolder(path, file)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return Uri.fromFile(file);
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. The file passes only when it is a
            // direct child of the folder.
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void installAPK(Uri apk, Context mContext, String MIMEType) {
        // Before Android 6 the download URI goes straight to a view intent typed as an Android
        // package archive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/vnd.android.package-archive");
            intent.setData(apk);
            // `setDataAndType` sets both fields together, replacing the type and data set
            // separately above.
            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return;
        }
        // On Android 6 and later the URI is turned into a file path and opened through `openFile`.
        // If that file does not exist, nothing happens.
        String path = FileUtil.getFilePathFromURI(mContext, apk);
        Log.e("fileAbsolutePath", path);
        File file = new File(path);
        if (file.exists()) {
            openFile(file, mContext);
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // -1 when the broadcast carries no download id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // The `DownloadManager` is asked twice for the URI. A null result, such as for a
                // failed download, skips the install.
                if (dm.getUriForDownloadedFile(downloadId) != null) {
                    Uri apk = dm.getUriForDownloadedFile(downloadId);
                    installAPK(apk, context, "");
                }
            }
        }
    }

    public boolean checkApkExist(Context context, String packageName) {
        // Null or empty names return false without a lookup.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            // This flag also matches packages uninstalled with their data kept. A
            // `NameNotFoundException` means the package is absent.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getLocalVersion(Context context) {
        // Stays 0 if the app's own package cannot be found.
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
        // With no dot, i is -1 and the whole name is used. For example, "Game.APK" gives "apk",
        // and "readme" gives "readme".
        int i = name.lastIndexOf(".");
        String end = name.substring(i + 1, name.length()).toLowerCase();
        // Null when the extension has no known MIME type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
    }

    public int getNetWorkClass(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = telephonyManager.getNetworkType();
        // Only three radio types are mapped: IDEN to 2, HSPAP to 3 and LTE to 4. Every other
        // mobile type returns 6.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            default:
                return 6;
        }
    }

    public int getNetWorkStatus(Context context) {
        // Result codes: 0 when offline, 5 for Wi-Fi, the `getNetWorkClass` code for mobile. Any
        // other connected type keeps 0.
        int netWorkClass = 0;
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netWorkClass = 5;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            netWorkClass = getNetWorkClass(context);
        }
        return netWorkClass;
    }

    public boolean joinQQGroup(Context mContext, String key) {
        // Returns false when the fixed target package is not installed or when starting the
        // activity fails.
        if (checkApkExist(mContext, "com.tencent.mobileqq")) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The key is appended as-is to the end of a fixed deep-link URI.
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
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // May be null for an unknown extension, which leaves the intent untyped.
        String type = getMIMEType(file);
        // From Android 7 a file:// URI may not leave the app: the file goes through the FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".fileProvider", so a FileProvider with
            // exactly that authority must be declared for this app.
            intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", file), type);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        try {
            // If no app can view the file, the exception is logged and the call returns normally.
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
