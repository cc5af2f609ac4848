/*
 * Hosts the chat WebView owned by the QKCustomService singleton and acts as the native side of the
 * page. Requests arrive on the EventBus as EventCenter result codes, and most answers go back to
 * the page as JSON objects with an "action" key through GBUtils.callJsFunc. onMessage runs on the
 * main thread and handles views, the keyboard, the clipboard, notifications and media saving.
 * onMsg runs on a background thread and handles picker results, the navigation-bar color, alerts
 * and the loading overlay. Picked media flows launchPhotoPicker → onActivityResult → a 179 event →
 * onMsg, where pictures become base64 and videos go through upFirstFrame, optional compressVideo
 * passes and upLoadFile. The static isLoaded flag, loadContent and the handler's 30-second check
 * together decide whether the loading page or the error page shows.
 */
package com.qk.plugin.customservice.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.bumptech.glide.Glide;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;
import com.qk.plugin.customservice.QKCustomService;
import com.qk.plugin.customservice.ResultWrapper;
import com.qk.plugin.customservice.customview.ScrollWebView;
import com.qk.plugin.customservice.utils.ClassUtil;
import com.qk.plugin.customservice.utils.CommonUtils;
import com.qk.plugin.customservice.utils.DpUtil;
import com.qk.plugin.customservice.utils.EventCenter;
import com.qk.plugin.customservice.utils.GBUtils;
import com.qk.plugin.customservice.utils.MD5Utils;
import com.qk.plugin.customservice.utils.PermissionUtils;
import com.qk.plugin.customservice.utils.QKResourceUtil;
import com.qk.plugin.customservice.utils.SoftKeyBoardListener;
import com.qk.plugin.customservice.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both EventBus subscribers, onMessage and onMsg, take EventCenter, so every event posted while
 * this screen is registered reaches both. Their switches use disjoint result codes, so each code
 * is handled in exactly one of them.
 */
public class ChatActivity extends Activity implements ScrollWebView.OnScrollChangeListener, View.OnClickListener {

    private String TAG = getClass().getSimpleName();

    /**
     * Container the shared WebView is added to in initViews and removed from in onDestroy.
     */
    private LinearLayout webViewLayout;

    // 聊天加载loading
    private ImageView qkLoadMore;
    private RelativeLayout loadPage;
    private ImageView qkimageClose;
    private RelativeLayout qkcloseContainer;

    // 加载失败页
    private RelativeLayout error_page;
    private TextView tvReconnect;
    private ImageView no_single;

    /**
     * Static, so it outlives a single screen. Once a 161 event marks the page loaded, a later
     * ChatActivity starts with it still true until reload sets it back to false. The handler's
     * delayed check reads it to choose between hiding and showing the error page.
     */
    private static boolean isLoaded = false;

    /**
     * Encoder bitrates in bits per second, indexed 0 to 8, from 500,000 at index 0 up to 8,000,000
     * at index 8. compressVideo starts at index 5 (2,000,000) and steps down one index per pass.
     */
    public static final int[] ENCODING_BITRATE_LEVEL_ARRAY = {
            500 * 1000,
            800 * 1000,
            1000 * 1000,
            1200 * 1000,
            1600 * 1000,
            2000 * 1000,
            2500 * 1000,
            4000 * 1000,
            8000 * 1000
    };
    private int curColorId;

    /**
     * Maps a compressVideo level to its bitrate. The level must be 0 to 8, or the array access
     * throws ArrayIndexOutOfBoundsException. Example: level 3 gives 1,200,000.
     */
    private static int getEncodingBitrateLevel(int level) {
        return ENCODING_BITRATE_LEVEL_ARRAY[level];
    }

    /**
     * Finds each view by resource name through QKResourceUtil rather than by generated id. It then
     * wires the close and reconnect clicks to onClick, sizes the error-page image and mounts the
     * shared WebView.
     */
    private void initViews() {
        qkLoadMore = findViewById(QKResourceUtil.getID(this, "img_load_more"));
        loadPage = findViewById(QKResourceUtil.getID(this, "load_page"));
        qkimageClose = findViewById(QKResourceUtil.getID(this, "image_close"));
        qkcloseContainer = findViewById(QKResourceUtil.getID(this, "close_container"));

        error_page = findViewById(QKResourceUtil.getID(this, "error_page"));
        no_single = findViewById(QKResourceUtil.getID(this, "no_single"));
        tvReconnect = findViewById(QKResourceUtil.getID(this, "tv_reconnect"));
        qkcloseContainer.setOnClickListener(this);
        tvReconnect.setOnClickListener(this);
        int screenWidth = DpUtil.getScreenWidth(this);
        // The error image is a square of the screen width divided by 2.5, truncated to int. A
        // 1080-pixel-wide screen gives 432 by 432 pixels, placed one sixth of the screen height
        // down.
        RelativeLayout.LayoutParams noSingleParams = new RelativeLayout.LayoutParams((int) (screenWidth / 2.5), (int) (screenWidth / 2.5));
        noSingleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        noSingleParams.topMargin = DpUtil.getScreenHeight1(this) / 6;
        no_single.setLayoutParams(noSingleParams);
        webViewLayout = findViewById(QKResourceUtil.getID(this, "rl_wb_chat"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The WebView belongs to the singleton, not to this screen, so the same instance and
        // whatever page it holds are reused each time the chat opens.
        final ScrollWebView qkWebView = QKCustomService.getInstance().getWebView();
        ViewParent parent = qkWebView.getParent();
        // A view can have only one parent, and addView throws if the child still has one, so it is
        // first removed from whatever layout last held it.
        if (parent != null && parent != webViewLayout) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.removeView(qkWebView);
        }
        webViewLayout.addView(qkWebView, layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("ChatActivity", "onCreate");
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // Kept for the 164 and 165 events, which show or hide the soft keyboard over the WebView.
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(QKResourceUtil.getLayoutId(this, "qk_cs_activity_chat"));
        // initViews must bind the views before loadContent runs, because loadContent reads
        // error_page, loadPage and qkcloseContainer. The keyboard listener and the connectivity
        // receiver are attached after that.
        initViews();
        reSetStatusBar();

        // 初始化关闭按钮style
        Resources resources = getApplicationContext().getResources();
        // The close area is 60 by 45 dp and the icon 18 by 18 dp with a 16 dp left margin, all
        // multiplied by the display density. At density 3.0 that is 180 by 135 pixels and a
        // 54-pixel icon. The area's top margin is DpUtil's status-bar height, also multiplied by
        // density.
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;
        final float width = 60 * density;
        final float height = 45 * density;
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int) width, (int) height);
        closeParams.topMargin = (int) ((DpUtil.getStatusBarHeight(this)) * density);
        qkcloseContainer.setLayoutParams(closeParams);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (18 * density), (int) (18 * density));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.leftMargin = (int) (16 * density);
        qkimageClose.setLayoutParams(layoutParams);
        qkimageClose.setImageResource(QKResourceUtil.getDrawableId(this, "qk_image_close"));
        // Glide loads the loading-animation drawable into qkLoadMore. It is bound to the
        // application, so the request follows the application's lifecycle rather than this
        // screen's.
        Glide.with(getApplication())
                .load(QKResourceUtil.getDrawableId(this, "qk_load_more"))
                .into(qkLoadMore);

        loadContent();

        boolean notificationEnabled = PermissionUtils.isNotificationEnabled(this);
        Log.e(TAG, "notificationEnabled " + notificationEnabled);

        // Keyboard height changes go to onSoftKeyBoardChangeListener, which forwards them to the
        // page.
        SoftKeyBoardListener.setListener(this, onSoftKeyBoardChangeListener);
        String localLang = CommonUtils.getLocalLang(this);
        Log.e(TAG, "localLang " + localLang);
        // Connectivity broadcasts are delivered to NetworkChangeReceiver until onDestroy
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Reports connectivity to the page on each broadcast. It queries the active network itself
     * rather than reading the intent, so each message reflects the state at delivery time.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            JSONObject jsonObject = new JSONObject();
            try {

                // A missing active network and one that is not available both count as disabled.
                // The action strings are sent exactly as written, so the page has to match these
                // spellings.
                if (networkInfo != null && networkInfo.isAvailable()) {
                    jsonObject.put("action", "networdenable");
                } else {
                    jsonObject.put("action", "networkdisable");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Turns keyboard visibility into page actions. Showing the keyboard sends setInputArea with
     * its height in dp; hiding it sends keyboardHide with no params.
     */
    SoftKeyBoardListener.OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener = new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
        @Override
        public void keyBoardShow(final int height) {
            Log.e("keyBoardShow", height + "");
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject data = new JSONObject();
                DisplayMetrics displayMetrics = DpUtil.getDisplayMetrics(ChatActivity.this);
                float densityDpi = displayMetrics.density;
                // The height arrives in pixels and is divided by density, then truncated when
                // sent. For example, 840 pixels at density 3.0 gives 280, and 845 gives 281.66,
                // sent as 281.
                float dpiHeight = height / densityDpi;
                jsonObject.put("action", "setInputArea");
                data.put("height", (int) dpiHeight);
                jsonObject.put("params", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "keyBoardShow " + jsonObject.toString());
            GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
        }

        @Override
        public void keyBoardHide(int height) {
            Log.e("keyBoardHide", height + "");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "keyboardHide");
            } catch (Exception e) {
                e.printStackTrace();
            }
            GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
        }
    };

    public int inputh = 0;

    /**
     * Runs on the main looper, so it may touch views. loadContent schedules one message 30 seconds
     * ahead. When it fires, the error page is shown if no 161 event has marked the page loaded,
     * and hidden otherwise. The message's what value is never read.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // 加载失败
            if (isLoaded) {
                error_page.setVisibility(View.GONE);
            } else {
                error_page.setVisibility(View.VISIBLE);
            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Shows the placeholders that match the current state and starts the page load if the
     * singleton has not loaded it yet. With no network it shows a toast and the error page at
     * once, but it still goes on to call loadUrl and arm the 30-second check.
     */
    public void loadContent() {
        if (CommonUtils.isNetworkAvailable(this)) {
            error_page.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
            error_page.setVisibility(View.VISIBLE);
        }
        Log.e(TAG, "isLoaded " + isLoaded);
        if (!isLoaded) {
            loadPage.setVisibility(View.VISIBLE);
        }
        Log.e("Chat URL", QKCustomService.URL);
        Log.e("Chat URL isLoad ", " " + QKCustomService.getInstance().isLoad);
        // The singleton's isLoad decides whether loadUrl runs. When the page is already there, the
        // loading page and close button are hidden even if the isLoaded test above just showed the
        // loading page.
        if (!QKCustomService.getInstance().isLoad) {
            QKCustomService.getInstance().getWebView().loadUrl(QKCustomService.URL);
            loadPage.setVisibility(View.VISIBLE);
            qkcloseContainer.setVisibility(View.VISIBLE);
        } else {
            loadPage.setVisibility(View.GONE);
            qkcloseContainer.setVisibility(View.GONE);
        }
        // Clearing pending messages first keeps a single check in flight. Repeated calls, such as
        // from reload, restart the 30-second window instead of stacking checks.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(1, 30000);
    }

    @Override
    protected void onDestroy() {
        // The receiver, the pending error-page check and EventBus delivery are all stopped here,
        // so none of them runs against this screen's views after it is destroyed.
        super.onDestroy();
        Log.e("qk.cs", "onDestroy");
        unregisterReceiver(networkChangeReceiver);
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        // The shared WebView outlives this screen: it leaves the layout so the screen can go.
        webViewLayout.removeView(QKCustomService.getInstance().getWebView());
    }

    /**
     * 动态修改状态栏颜色
     */
    public void reSetStatusBar() {
        // Clears any full-screen flag, then lets content draw under a transparent status bar with
        // dark status icons. It also gives the navigation bar a fixed color until a 183 event
        // replaces it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.parseColor("#EFEFF4"));
        window.setStatusBarColor(Color.TRANSPARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // From Android 9 the window may also extend into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            //兼容刘海屏，全屏显示时被刘海遮挡
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    private InputMethodManager mInputManager;

    /**
     * type holds the picker type last passed to launchPhotoPicker; it travels back to onMsg inside
     * the ResultWrapper. mApi is the upload URL from the most recent 175 event that carried an
     * "api" key, and it stays empty until one does.
     */
    private String type;
    private String mApi = "";

    /**
     * 使用Eventbus
     *
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventCenter msg) {
        // Runs on the main thread, so each case may touch views directly. Each case casts
        // msg.getMsg() to the type its sender used: a JSONObject for 175, 162, 168, 170 and 171,
        // and a String for 186. A different type throws ClassCastException.
        int resultCode = msg.getResultCode();
        switch (resultCode) {
            // 174 and 163 both close the screen; 174 also logs whether this activity is the task
            // root.
            case 174:
                Log.e("root", "" + isTaskRoot());
                finish();
                break;
            // 161 marks the page loaded. The overlays go away, and the static isLoaded makes the
            // pending 30-second check hide the error page instead of showing it.
            case 161:
                Log.e(TAG, "qkLoadMore MSG_PAGE_LOADED");
                qkLoadMore.setVisibility(View.GONE);
                loadPage.setVisibility(View.GONE);
                qkcloseContainer.setVisibility(View.GONE);
                isLoaded = true;
                break;
            case 175:
                // A 175 event opens the gallery. maxSelectNum must be a decimal integer string
                // because launchPhotoPicker parses it. A missing fileType array is passed on as
                // "[]", which contains none of the type words and so selects images only.
                JSONObject object = (JSONObject) msg.getMsg();
                String type = object.optString("type");
                String rate = object.optString("rate");
                String maxNum = object.optString("maxSelectNum");
                // mApi is replaced only when the event carries "api", so a later event without it
                // keeps the previous upload URL.
                if (object.has("api")) {
                    mApi = object.optString("api");
                }
                JSONArray fileTypes = object.optJSONArray("fileType");
                if (fileTypes == null) {
                    fileTypes = new JSONArray();
                }
                launchPhotoPicker(false, maxNum, type, rate, fileTypes.toString());
                break;
            case 162:
                // A 162 event opens the camera. fileTypes is passed as an empty string because the
                // camera branch never reads it.
                JSONObject cameraObj = (JSONObject) msg.getMsg();
                String camType = cameraObj.optString("type");
                String camRate = cameraObj.optString("rate");
                launchPhotoPicker(true, cameraObj.optString("maxSelectNum"), camType, camRate, "");
                break;
            case 163:
                Log.e(TAG, "chat end ");
                finish();
                break;
            case 164:
                // 164 and 165 show or hide the soft keyboard for the WebView; hiding needs the
                // WebView's window token.
                mInputManager.showSoftInput(QKCustomService.getInstance().getWebView(), 0);
                break;
            case 165:
                mInputManager.hideSoftInputFromWindow(QKCustomService.getInstance().getWebView().getWindowToken(), 0);
                break;
            case 168:
                // 168 copies the text field of the data object to the clipboard as plain text with
                // no label.
                JSONObject chat = (JSONObject) msg.getMsg();
                JSONObject copyData = chat.optJSONObject("data");
                //得到剪贴板管理器
                String text = copyData.optString("text");
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText(null, text));
                break;
            case 169:
                //清除数据库缓存
                deleteDatabase("webview.db");
                // 169 deletes the two WebView database files by name and the two cache directories
                // through the recursive deleteFile. Each directory is deleted only if it exists.
                deleteDatabase("webviewCache.db");
                //清除图片缓存
                File fileCache = new File(getExternalCacheDir().getAbsolutePath() + "/webcache");
                File webView = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
                if (webView.exists()) {
                    deleteFile(webView);
                }
                if (fileCache.exists()) {
                    deleteFile(fileCache);
                }
                break;
            case 170:
                JSONObject exp = (JSONObject) msg.getMsg();
                String title = exp.optString("title");
                String content = exp.optString("content");
                String packageName = exp.optString("package");
                break;
            case 171:
                // 171 posts a system notification through QKNotification only when ClassUtil
                // reports that the app is not in the foreground. While it is in the foreground,
                // the message is dropped.
                JSONObject notice = (JSONObject) msg.getMsg();
                String ntitle = notice.optString("title");
                String ncontent = notice.optString("msg");
                String icon = notice.optString("icon");
                String id = notice.optString("id");
                Log.e("AABC ", "再来大哥1" + ClassUtil.isForeground(this));
                if (!ClassUtil.isForeground(this)) {
                    QKNotification.notify(this, getPackageName(), ntitle, ncontent, icon, id);
                }
                break;
            case 186:
                // 186 saves a media item for the page. Nothing happens without the storage
                // permission. With it, msg is a JSON string with type ("1" picture, "2" video) and
                // src, and the outcome goes back as setMediaRate while downloading, then
                // setMediaSuccess or setMediaFail.
                boolean granted = ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    String mediaJson = (String) msg.getMsg();
                    JSONObject mediaObject = null;
                    try {
                        mediaObject = new JSONObject(mediaJson);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    String saveType = mediaObject.optString("type");
                    String src = mediaObject.optString("src");
                    // 1图片  2视频
                    if ("2".equals(saveType)) {
                        // A video is stored under its "key" query parameter plus ".mp4". For
                        // example, a src ending in "?key=abc" is saved as abc.mp4.
                        String param = UrlUtils.getParam(src, "key");
                        String fileName = param + ".mp4";
                        if (TextUtils.isEmpty(src)) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "setMediaFail");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                        } else {
                            saveMedia(src, fileName);
                        }
                    } else if ("1".equals(saveType)) {
                        if (TextUtils.isEmpty(src)) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "setMediaFail");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                        } else {
                            // A PNG data URL is decoded locally, not downloaded. The base64 after
                            // the first comma is written into DIR as qk_ plus the current
                            // milliseconds with a .jpg ending, and the page gets success or
                            // failure depending on whether that write throws IOException.
                            if (src.startsWith("data:image/png;base64")) {
                                try {
                                    CommonUtils.base64_Image(src.split(",")[1], DIR, "qk_" + System.currentTimeMillis() + ".jpg");
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("action", "setMediaSuccess");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                                } catch (IOException e) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("action", "setMediaFail");
                                    } catch (Exception e1) {
                                        e.printStackTrace();
                                    }
                                    GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                                }
                            } else {
                                // Any other picture is downloaded and saved under the last name of
                                // its URL, as UrlUtils.getLastName returns it.
                                String lastName = UrlUtils.getLastName(src);
                                if (TextUtils.isEmpty(src)) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("action", "setMediaFail");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                                } else {
                                    saveMedia(src, lastName);
                                }
                            }

                        }
                    }
                }
                break;
        }
    }

    /**
     * Folder name, relative to the external storage root, that downloads and decoded pictures are
     * written into.
     */
    private String DIR = "customsdk";

    /**
     * Builds the folder path under external storage and returns its absolute form. mkdirs also
     * returns false when the folder already exists, and the path is returned in every case, so a
     * problem only surfaces when download opens the file.
     */
    private String isExistDir(String fileName) {
        File targetFile = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
        if (!targetFile.mkdirs()) {
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return targetFile.getAbsolutePath();
    }

    /**
     * 保存多媒体文件
     */
    private void saveMedia(String url, String fileName) {
        // Downloads url into DIR/fileName and relays progress to the page as setMediaRate, then
        // setMediaSuccess or setMediaFail. The rate is 下载 plus 100 minus the remaining share, with
        // no decimals. For example, total 1000 and remaining 250 give 下载75.
        DecimalFormat df = new DecimalFormat("######0");
        download(url, DIR, fileName, new ProgressListener() {
            @Override
            public void onProgress(long total, long remaining, boolean done) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "setMediaRate");
                    JSONObject object = new JSONObject();
                    object.put("rate", "下载" + df.format(100 - remaining * 100.0 / total));
                    jsonObject.put("params", object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);

            }

            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "setMediaSuccess");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }

            @Override
            public void onFailure(Exception e) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "setMediaFail");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsg(EventCenter<?> msg) {
        // Runs on a background thread, so blocking calls such as Glide's submit().get() are made
        // here. Anything that touches views or the window goes through runOnUiThread.
        int resultCode = msg.getResultCode();
        switch (resultCode) {
            case 179:
                ResultWrapper wrapper = (ResultWrapper) msg.getMsg();
                List<LocalMedia> selectList = wrapper.result;

                // 179 carries the picker result posted by onActivityResult; a null list is only
                // logged.
                if (selectList == null) {
                    Log.e("aa =", "+result.size()");
                } else {
                    // One slot per picked item, filled in order through k. A video's slot is
                    // skipped by continue, because its progress and result reach the page through
                    // separate sendVideo and uploadVideo messages keyed by messageKey.
                    final String[] paths = new String[selectList.size()];
                    int k = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialog.showDialog(ChatActivity.this);
                        }
                    });
                    for (LocalMedia localMedia : selectList) {
                        // 1.media.getPath(); 为原图path
                        // 2.media.getCutPath();为裁剪后path，需判断media.isCut();是否为true
                        // 注意：音视频除外
                        // 3.media.getCompressPath();为压缩后path，需判断media.isCompressed();是否为true
                        // 4.如果裁剪并压缩了，以取压缩路径为准，因为是先裁剪后压缩的
                        String base64 = "";
                        // A compressed copy is used when the picker produced one; otherwise the
                        // original path is used.
                        String path = "";
                        if (localMedia.isCompressed()) {
                            path = localMedia.getCompressPath();
                        } else {
                            path = localMedia.getPath();
                        }
                        try {
                            // A GIF is sent as the base64 of its file bytes, fetched through Glide
                            // as a file, so its frames survive.
                            if (PictureMimeType.isGif(localMedia.getPictureType())) {
                                base64 = CommonUtils.file2Base64(Glide.with(this)
                                        .asFile()
                                        .load(path)
                                        .submit()
                                        .get());
                            }
                            if (PictureMimeType.isVideo(localMedia.getPictureType())) {
                                // messageKey is the MD5 of the file name without its last four
                                // characters; for example, "clip.mp4" hashes "clip". upFirstFrame
                                // sends the page a frame under that key before any upload starts,
                                // and every later rate, success and failure message reuses the
                                // key.
                                File file = new File(path);
                                long len = file.length() / 1024 / 1024;
                                Log.e(TAG, "len is " + len);
                                String substring = file.getName().substring(0, file.getName().length() - 4);
                                String messageKey = MD5Utils.md5String(substring);
                                upFirstFrame(path, messageKey);
                                // len is whole megabytes by integer division, so a 20.9 MB video
                                // counts as 20 and is uploaded directly. Only 21 MB and above is
                                // sent to compressVideo, starting at bitrate level 5.
                                if (len > 20) {
                                    compressVideo(ChatActivity.this, path, 5, messageKey);
                                } else {
                                    upLoadFile(mApi, path, file, messageKey, false);
                                }
                                Log.e("CHAT", "len s" + file.length() / 1024 / 1024);
                                continue;
                            }
                            // A GIF keeps its own bytes; a still picture is re-encoded.
                            if (!PictureMimeType.isGif(localMedia.getPictureType())) {
                                // A still picture is decoded through Glide as a Bitmap, and
                                // bitmap2Base64 receives the number of picked items as its second
                                // argument.
                                base64 = CommonUtils.bitmap2Base64(
                                        Glide.with(this)
                                                .asBitmap()
                                                .load(path)
                                                .submit()
                                                .get()
                                        , selectList.size());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An item whose decoding threw still takes its slot, but with the empty
                        // string base64 started with, and that stops the whole selectImage message
                        // below.
                        paths[k++] = base64;
                    }
                    // The dialog closes once every item has been processed, before the message is
                    // built.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialog.cancelDialog();
                        }
                    });
                    // {"action":"selectImage","params":{"type":3,"path":[base64ImgData, base64ImgData]}
                    try {
                        final JSONObject jsonObject = new JSONObject();
                        // The message goes out only if every slot reads back as a non-empty
                        // string. One empty or unfilled slot ends the method with no selectImage
                        // sent, so any pick that includes a video sends nothing here. An empty
                        // list passes and sends an empty path array.
                        JSONArray jsonArray = new JSONArray(paths);
                        for (int i = 0; i < paths.length; i++) {
                            String o = (String) jsonArray.get(i);
                            if (o == null || o.length() == 0) {
                                return;
                            }
                        }
                        JSONObject objects = new JSONObject();
                        objects.put("type", wrapper.getType());
                        objects.put("path", jsonArray);
                        Log.e("gamebox params ", objects.toString());
                        jsonObject.put("action", "selectImage");
                        jsonObject.put("params", objects);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 183:
                // 183 sets the navigation bar color from a JSON string with a, r, g and b, each
                // expected in 0 to 255. optInt gives 0 for a missing key, so leaving out "a"
                // yields a fully transparent color.
                String colorRgb = (String) msg.getMsg();
                try {
                    JSONObject colorObj = new JSONObject(colorRgb);
                    int a = colorObj.optInt("a");
                    int r = colorObj.optInt("r");
                    int g = colorObj.optInt("g");
                    int b = colorObj.optInt("b");
                    final int color = Color.argb(a, r, g, b);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().setNavigationBarColor(color);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 184:
                // 184 plays an alert according to the ringer mode. Silent mode does nothing,
                // vibrate mode vibrates for 500 ms, and normal mode vibrates and plays the raw
                // sound resource named by data. stopVibration or stopVoice equal to "1" turns off
                // the matching part.
                String params = (String) msg.getMsg();
                try {
                    JSONObject object2 = new JSONObject(params);
                    String data = object2.optString("data");
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audio.getRingerMode();
                    boolean isShake = "1".equals(object2.optString("stopVibration"));
                    boolean isStopVoice = "1".equals(object2.optString("stopVoice"));
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (!isShake) {
                                vibrator.vibrate(500);
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            if (!isShake) {
                                vibrator.vibrate(500);
                            }
                            if (!isStopVoice) {
                                // The sound is addressed as an android.resource URI built from the
                                // package name and the raw id looked up by name.
                                int resSourceID = QKResourceUtil.getRawId(this, data);
                                Ringtone rt = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + getPackageName() + "/" + resSourceID));
                                rt.play();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 185:
                // 185 shows the loading overlay and close button again; the null check skips this
                // if the views are not bound.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (qkLoadMore != null) {
                            qkLoadMore.setVisibility(View.VISIBLE);
                            loadPage.setVisibility(View.VISIBLE);
                            qkcloseContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
        }
    }


    private Timer timer;


    /**
     * Retries from the error page. It hides the error page and clears isLoaded, so the new
     * 30-second check judges afresh and loadContent can show the loading page again.
     */
    private void reload() {
        error_page.setVisibility(View.GONE);
        isLoaded = false;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadContent();
    }

    /**
     * 相册
     */
    private void launchPhotoPicker(boolean isCamera, String maxNum, String type, String rate, String fileTypes) {
        // Opens the picker with request code 188, which onActivityResult matches. type is saved
        // first because it has to travel with the result. The camera branch takes one compressed
        // item; the gallery branch derives the media kind from fileTypes.
        Log.e(TAG, "camera " + isCamera + "maxNum" + maxNum + "type = " + type + " rate " + rate);
        this.type = type;
        PictureSelector pictureSelector = PictureSelector.create(this);
        if (isCamera) {
            ArrayList<LocalMedia> selects = new ArrayList<>();
            PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofAll())
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .selectionMode(1)
                    .previewImage(true)
                    .compressGrade(1)
                    .isCamera(false)
                    .compress(true)
                    .compressMode(1)
                    .selectionMedia(selects)
                    .forResult(188);
        } else {
            // fileTypes is JSON array text, so these are substring tests on it. Images are the
            // default; only all three words select all media, and "video" alone selects video. Any
            // other mix, such as image with video, stays at images. For example, ["gif"] gives
            // images with isGif true.
            boolean containsImage = fileTypes.contains("image");
            boolean containsGif = fileTypes.contains("gif");
            boolean containsVideo = fileTypes.contains("video");
            int mimeType = PictureMimeType.ofImage();
            if (containsGif && containsImage && containsVideo) {
                mimeType = PictureMimeType.ofAll();
            }
            if (containsVideo && !containsGif && !containsImage) {
                mimeType = PictureMimeType.ofVideo();
            }

            if (containsImage && !containsGif && !containsVideo) {
                mimeType = PictureMimeType.ofImage();
            }
            // maxNum goes through Integer.parseInt, which throws NumberFormatException for an
            // empty or non-numeric value.
            pictureSelector.openGallery(mimeType)
                    .isCamera(true)
                    .maxSelectNum(Integer.parseInt(maxNum))
                    .isGif(containsGif)
                    .compress(true)
                    .compressMaxKB(10 * 1024 * 1024)
                    .forResult(188);
        }
        // Runs right after the picker is started, so the custom enter and exit animations apply to
        // that transition.
        overridePendingTransition(QKResourceUtil.getAnimId(this, "qk_cs_in_from_bottom"), QKResourceUtil.getAnimId(this, "qk_cs_out_from_right"));
    }

    private boolean firstShowKeybord = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled pick does nothing. For 188 the list and the
        // saved type are posted as a 179 event, so the decoding in onMsg happens off the main
        // thread.
        Log.e(TAG, "result size " + resultCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 188:
                    // 图片选择
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    Log.e(TAG, "result size " + selectList.size());
                    // 图片、视频、音频选择结果回调
                    EventBus.getDefault().post(new EventCenter<>(new ResultWrapper(selectList, type), 179));
                    break;
                case 181: //扫码
                    Toast.makeText(this, "插件内移除扫码功能", Toast.LENGTH_SHORT).show();
                    break;

            }


        }
    }

    /**
     * Callback contract for download and uploadFileHttp, which call it from OkHttp's worker
     * threads rather than the main thread. total is the full size and remaining the bytes still to
     * go; done is true for the final chunk.
     */
    interface ProgressListener {

        /**
         * @param total     总共大小
         * @param remaining 剩余大小
         * @param done      是否完成
         */
        void onProgress(long total, long remaining, boolean done);

        /**
         * 成功回调
         */
        void onSuccess(String response);

        /**
         * 失败回调
         */
        void onFailure(Exception e);
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // 移动中
    }

    @Override
    public void onPageEnd(int l, int t, int oldl, int oldt) {
        // 滚动底部

    }

    @Override
    public void onPageTop(int l, int t, int oldl, int oldt) {
        // 滚动顶部
    }

    /**
     * Deletes a file, or a directory depth first: children are removed recursively before the
     * directory itself, since a non-empty directory cannot be deleted. A missing path is left
     * alone.
     */
    public void deleteFile(File file) {
        if (file.exists()) {//判断文件是否存在
            if (file.isFile()) {//判断是否是文件
                file.delete();//删除文件
            } else if (file.isDirectory()) {//否则如果它是一个目录
                File[] files = file.listFiles();//声明目录下的所有文件和目录的文件数组
                for (int i = 0; i < files.length; i++) {//遍历目录下的所有文件
                    this.deleteFile(files[i]);//把每个文件或目录重新通过自定义方法来递归删除
                }
            }
            file.delete();
        }
    }


    private void upFirstFrame(String path, String messageKey) {
        //使用MediaMetadataRetriever
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        //根据地址获取视频
        media.setDataSource(path);
        //获取视频第一帧图片
        Bitmap bitmap = media.getFrameAtTime();
        // The retriever is released as soon as the frame is taken. The frame is then sent as
        // base64 in a sendVideo action with fileType video and the messageKey, before any upload
        // for that key begins.
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "sendVideo");
            JSONObject data = new JSONObject();
            data.put("messageKey", messageKey);
            data.put("type", "sendImage");
            data.put("fileType", "video");
            data.put("data", CommonUtils.bitmap2Base64(bitmap, 1));
            jsonObject.put("params", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), this);
    }

    /**
     * Uploads path to url and reports to the page under messageKey. It sends uploadVideoRate with
     * 上传中 and a percent, then uploadVideoSuccess with the url read from the response's data
     * object, or uploadVideoFail. deleteDest is true only for transcoded copies, so the picked
     * original is not deleted here.
     */
    private void upLoadFile(String url, String path, File file, String messageKey, boolean deleteDest) {
        uploadFileHttp(url, path, new ProgressListener() {
            long lastUpdate = 0;

            @Override
            public void onProgress(long total, long remaining, boolean done) {
                Log.d("QKCustomService", "upLoadFile onProgress total： " + total);
                // Updates are throttled to one per 500 ms, except the final one, which always
                // passes. For example, total 10,000,000 and remaining 2,500,000 give "上传中75%". The
                // copy is deleted on that final update, once the whole body has been written.
                if ((done || (System.currentTimeMillis() - lastUpdate) >= 500)) {
                    lastUpdate = System.currentTimeMillis();
                    DecimalFormat format = new DecimalFormat("######0");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("action", "uploadVideoRate");
                        JSONObject data = new JSONObject();
                        data.put("messageKey", messageKey);
                        data.put("type", "sendImage");
                        data.put("rate", "上传中" + format.format(100 - (remaining * 100.0) / total) + "%");
                        jsonObject.put("params", data);
                        Log.d("QKCustomService", "upLoadFile onProgress 上传中" + format.format(100 - (remaining * 100.0) / total) + "%");
                    } catch (Exception e) {
                        Log.e("QKCustomService", "upLoadFile onProgress err");
                        e.printStackTrace();
                    }
                    GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
                    if (done && deleteDest && file.exists()) {
                        file.delete();
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                Log.e(TAG, "sss" + response);
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject jsonObjectres = new JSONObject(response);
                    String url = jsonObjectres.optJSONObject("data").optString("url");
                    jsonObject.put("action", "uploadVideoSuccess");
                    JSONObject data = new JSONObject();
                    data.put("messageKey", messageKey);
                    data.put("type", "sendImage");
                    data.put("url", url);
                    Log.e("QKCustomService", "onProgress onSuccess" + url);
                    jsonObject.put("params", data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);

            }

            @Override
            public void onFailure(Exception e) {
                upLoadFail(messageKey);
            }
        });
    }

    /**
     * Tells the page that the video under this messageKey could not be sent.
     */
    private void upLoadFail(String messageKey) {
        // Used both when the HTTP upload fails and when a transcode fails, so the page sees the
        // same uploadVideoFail either way.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "uploadVideoFail");
            JSONObject data = new JSONObject();
            data.put("messageKey", messageKey);
            data.put("type", "sendImage");
            jsonObject.put("params", data);
        } catch (Exception e1) {
            Log.e("QKCustomService", "onProgress onFailure");
            e1.printStackTrace();
        }
        GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
    }

    /**
     * 上传视频文件
     */
    private void uploadFileHttp(String url, String path, final ProgressListener listener) {
        // Sends the file as a one-chunk multipart form: fileType video, chunk 0 of 1, a fileName,
        // and the file itself as part selectImage. The body streams the file and reports each read
        // through listener.onProgress.
        OkHttpClient okHttpClient = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        //fileType 文件类型；chunk、chunks 文件分块，chunk从0开始，chunks为块数
        //fileName: 文件名+时间戳
        builder.addFormDataPart("fileType", "video");
        builder.addFormDataPart("chunk", "0");
        builder.addFormDataPart("chunks", "1");
        final File file = new File(path);
        // The copy marker is removed from the name the server sees, so "clip_quick_copy_2.mp4" is
        // sent as "clip2.mp4". fileName also gets "_" and the current milliseconds appended.
        final String filename = file.getName().replace("_quick_copy_" ,"");
        builder.addFormDataPart("fileName", filename + "_" + System.currentTimeMillis());
        RequestBody fileBody = new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                //返回文件总的大小
                return file.length();
            }

            @Override
            public MediaType contentType() {
                //设置Content-Type
                return MultipartBody.FORM;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                //获取from表单中选择的文件
                try (Source source = Okio.source(file)) {
                    //声明一个buffer缓冲区
                    Buffer buffer = new Buffer();
                    //记录下读取的长度
                    long remaining = contentLength();
                    // Arguments are evaluated left to right, so remaining is reduced before the
                    // done test compares it with 0, and done is true on the read that finishes the
                    // file. For example, a 10,000-byte file read as 4096, 4096 and 1808 bytes
                    // passes done only on the third call.
                    for (long readCount; (readCount = source.read(buffer, 4096)) != -1; ) {
                        //buffer中的数据写出
                        sink.write(buffer, readCount);
                        listener.onProgress(contentLength(), remaining -= readCount, remaining == 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        builder.addFormDataPart("selectImage", filename, fileBody);
        Request.Builder builderRequest = new Request.Builder()
                .url(url)
                .post(builder.build());
        Call call = okHttpClient.newCall(builderRequest.build());
        // The callbacks arrive on an OkHttp worker thread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                Log.e(TAG, "onFailure " + e.getMessage());
                if (listener != null) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whole as UTF-8 and passed to onSuccess whatever the HTTP status
                // code.
                byte[] bytes = response.body().bytes();
                String s = new String(bytes, "UTF-8");
                Log.e(TAG, s);
                if (listener != null) {
                    listener.onSuccess(new String(bytes, "UTF-8"));
                }
            }
        });
    }


    /**
     * Transcodes path into a new file at the same width and height, using the bitrate for level
     * bit, then checks the result. Above 20 whole megabytes it runs again on the new file one
     * level lower; otherwise it uploads. Starting at 5, a large video can pass through levels 5,
     * 4, 3, 2, 1 and 0 before the check gives up.
     */
    public void compressVideo(Context mContext, String path, int bit, String messageKey) {
        String dest = "";
        // Each transcoding pass writes a new file beside the source with a rising counter. For
        // example "a.mp4" becomes "a_quick_copy_1.mp4" ("a.mov" becomes "a.mov_quick_copy_1.mp4"),
        // and a second pass turns that into "a_quick_copy_2.mp4". The text after the marker, up to
        // the last four characters, must parse as an integer or Integer.parseInt throws.
        if (!path.contains("_quick_copy")) {
            dest = path.replace(".mp4", "") + "_quick_copy_" + 1 + ".mp4";
        } else {
            String prefix = "_quick_copy_";
            int i = path.indexOf(prefix);
            String substring = path.substring(i + prefix.length(), path.length() - 4);
            int copyNumber = Integer.parseInt(substring);
            dest = path.substring(0, i) + prefix + (copyNumber + 1) + ".mp4";
            Log.e(TAG, "substring " + substring);
            Log.e(TAG, "dest " + dest);
        }

        // Width and height are read from the source's metadata as strings and parsed, so a file
        // without them makes Integer.parseInt throw.
        PLShortVideoTranscoder plShortVideoTranscoder = new PLShortVideoTranscoder(mContext, path, dest);
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        String height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "destPath " + dest);
        plShortVideoTranscoder.transcode(Integer.parseInt(width), Integer.parseInt(height), ChatActivity.getEncodingBitrateLevel(bit), false, new PLVideoSaveListener() {
            long lastUpdate = 0;

            @Override
            public void onSaveVideoSuccess(String destFile) {
                Log.e(TAG, "plandroid " + destFile);
                // The copy this pass read from is done with; the picked original is kept.
                if (path.contains("_quick_copy")) {
                    new File(path).delete();
                }
                File file = new File(destFile);
                long len = file.length() / 1024 / 1024;
                Log.e(TAG, "len " + len);
                // destFile gets the same whole-megabyte test that onMsg applies to the picked
                // file.
                if ((file.length() / 1024 / 1024) > 20) {
                    // If bit is still 1 or more, the next pass starts from destFile at bit - 1 and
                    // this callback returns. At level 0 the toast is shown and the oversized file
                    // is uploaded anyway.
                    if (bit >= 1) {
                        compressVideo(mContext, destFile, bit - 1, messageKey);
                        return;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "无法压缩到小于20M", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                // deleteDest is true, so the transcoded copy is removed once its upload finishes.
                upLoadFile(mApi, destFile, file, messageKey, true);
            }

            @Override
            public void onSaveVideoFailed(int errorCode) {
                Log.e(TAG, "save failed: " + errorCode);
                // A failed transcode ends the attempt for this messageKey with uploadVideoFail; no
                // lower level is tried.
                upLoadFail(messageKey);
            }

            @Override
            public void onSaveVideoCanceled() {

            }

            @Override
            public void onProgressUpdate(float percentage) {
                // The update passes when percentage reaches 1 (done) or 500 ms have passed since
                // the last one.
                if ((percentage < 1) && (System.currentTimeMillis() - lastUpdate) < 500) {
                    return;
                }
                lastUpdate = System.currentTimeMillis();
                // Compression progress shares the uploadVideoRate action with uploads but is
                // prefixed 压缩中 and carries no type key. For example, percentage 0.456 becomes
                // "压缩中46%".
                DecimalFormat format = new DecimalFormat("######0");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "uploadVideoRate");
                    JSONObject data = new JSONObject();
                    data.put("messageKey", messageKey);
                    data.put("rate", "压缩中" + format.format(100 * percentage) + "%");
                    jsonObject.put("params", data);
                    Log.d("QKCustomService", "onProgressUpdate:" + "压缩中" + format.format(100 * percentage) + "%");
                } catch (Exception e) {
                    Log.e("QKCustomService", "onProgressUpdate err");
                    e.printStackTrace();
                }
                GBUtils.callJsFunc(jsonObject, QKCustomService.getInstance().getWebView(), ChatActivity.this);
            }
        });

    }


    @Override
    public void onBackPressed() {
        // The back key is handed to the page's onBackButtonClick and super is not called, so the
        // key alone never closes this screen. Older releases run the call as a javascript: URL,
        // newer ones through evaluateJavascript, and the returned value is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.e("qk.cs", "1111");
            QKCustomService.getInstance().getWebView().loadUrl("javascript:onBackButtonClick()");
        } else {
            Log.e("qk.cs", "2222");
            QKCustomService.getInstance().getWebView().evaluateJavascript("onBackButtonClick()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Ids are looked up by name at each click, the same way initViews found the views.
        if (view.getId() == QKResourceUtil.getID(this, "tv_reconnect")) {
            reload();
        } else if (view.getId() == QKResourceUtil.getID(this, "close_container")) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged ");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 182 and 186 only raise toasts here; nothing is retried after a grant.
        if (requestCode == 182) {
            Toast.makeText(this, "插件内移除扫码功能", Toast.LENGTH_SHORT).show();
        }
        // 请求被中断时结果数组为空
        if (requestCode == 186 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "文件权限已被禁止,请在设置中打开", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Streams url into dir/fileName under external storage in 2048-byte reads and reports each
     * write as onProgress(total, total - sum, sum == total). It then calls onSuccess with an empty
     * string. Any exception, including a refused name, goes to onFailure, and both streams are
     * closed in finally.
     */
    public void download(String url, final String dir, final String fileName, final ProgressListener listener) {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 判断文件目录是否存在
                String savePath = isExistDir(dir);
                Log.e(TAG, "savePath " + savePath);
                try {
                    is = response.body().byteStream();
                    // total comes from the response's Content-Length, so done turns true only when
                    // the bytes received equal that value.
                    long total = response.body().contentLength();
                    File file = new File(savePath, fileName);
                    // The resolved target must lie inside the save folder. fileName comes from the
                    // URL, so a name such as "../x.jpg" resolves outside basePath and is refused
                    // before any file is opened. The trailing separator stops a sibling folder
                    // such as "customsdk2" from passing the prefix test.
                    String basePath = new File(savePath).getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    Log.e(TAG, "savePath " + savePath + "total" + total);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        listener.onProgress(total, total - sum, sum == total);
                    }
                    fos.flush();
                    listener.onSuccess("");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
