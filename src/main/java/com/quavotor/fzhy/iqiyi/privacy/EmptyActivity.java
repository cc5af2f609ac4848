/*
 * Runs a consent and permission gate before the game's MainActivity starts. onCreate calls
 * checkReadTime, which reads the "shareisagree" preferences. If no agreement is stored, it shows
 * the agreement dialog, whose accept button stores the flag, posts an agreement record and
 * continues in request_permissions. Otherwise it asks for permissions again once more than two
 * days have passed since the last request, or goes straight to the game. Missing permissions are
 * first explained in a dialog, then requested, and onRequestPermissionsResult posts one grant or
 * deny record per returned permission before launching MainActivity; every record is sent by
 * sendPost on its own thread and carries the identifier from GetDeviceId.
 */
package com.quavotor.fzhy.iqiyi.privacy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.Stack;
import com.qk.game.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class EmptyActivity extends Activity {
    //standart variable
    private static final String TAG = "MyActivity";
    /**
     * Preferences file shared by every method that persists state here: key "isagree" holds 1 once
     * the agreement is accepted, and "lastopenagreetime" holds the last permission request time in
     * epoch seconds.
     */
    private static final String FILENAME = "shareisagree";

    /**
     * Loaded from "isagree" in checkReadTime; 0 means no acceptance has been stored yet.
     */
    private int isAgreePrivate = 0;     //check is agree private world.
    private int isStartGame = 0;        //check is start game.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is looked up by name at runtime, so a renamed or missing "layout_main"
        // resource is not caught at compile time.
        int viewid = getResources().getIdentifier("layout_main", "layout", getPackageName());
        setContentView(viewid);

        checkReadTime();
    }

    /**
     * Builds the permission explanation dialog that request_permissions shows when at least one
     * permission is missing on API 23+; the actual system request only happens after its confirm
     * button runs OnConfirmDescription.
     */
    private void CreateDescriptionWindow() {
        Resources resources = getResources();
        // The fully qualified "package:type/name" form lets the defType and defPackage arguments
        // be null.
        int viewid = resources.getIdentifier(getPackageName() + ":layout/layout_authority_description", null, null);
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View layout = View.inflate(this,viewid, null);
        layout.setBackgroundColor(Color.WHITE);
        build.setView(layout);
        // Back and outside taps cannot dismiss it; otherwise the dialog could close with nothing
        // left to reach goInit, leaving this activity open.
        build.setCancelable(false);

        TextView title =  layout.findViewById(resources.getIdentifier(getPackageName() + ":id/agreement_title", null, null));
        title.setText("权限列表");
        title.setBackgroundColor(Color.WHITE);
        title.setTextColor(Color.BLACK);

        TextView msg = layout.findViewById(resources.getIdentifier(getPackageName() + ":id/agreement_message", null, null));
        String strMsg = "";
        strMsg += "为保证游戏体验，现向您申请一下权限,申请后可于系统设置进行关闭:" + "\n";
        strMsg += "【存储权限】"+ "\n";
        strMsg += "确认后开始申请"  + "\n";
        strMsg += "用于读取/保存玩家游戏中的信息" + "\n";
        strMsg += "【手机状态】" + "\n";
        strMsg += "确认后开始申请MAC地址、IMSI、DEVICEID、AndroidID" + "\n";
        strMsg += "用于识别手机设备、统计设备和识别设备通话状态" + "\n";

        SpannableString spannableString = new SpannableString(strMsg);
        msg.setText(spannableString);
        msg.setBackgroundColor(Color.WHITE);
        msg.setTextColor(Color.BLACK);
        msg.setMovementMethod(LinkMovementMethod.getInstance());

        build.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnConfirmDescription();
            }
        });

        build.show();
    }

    /**
     * Returns the telephony device ID unchanged when it is non-empty. Otherwise it takes the Wi-Fi
     * MAC, or the Android ID in place of the placeholder MAC, uppercases it, strips colons and
     * returns its MD5 as 32 lowercase hex characters. It returns an empty string when every source
     * is empty or hashing fails.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String GetDeviceId(Activity activity) {
        String androidId = "";
        try {
            TelephonyManager tm = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here is swallowed and leaves androidId empty, so the Wi-Fi path below
            // runs.
            androidId = Stack.getDeviceId(tm);
        } catch (Exception e) {
        }

        // A telephony ID leaves early and skips the MD5 step below, so callers can receive either
        // raw or hashed values.
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }

        try {
            WifiManager wifiMan = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            androidId = wifiInf.getMacAddress();
            // From Android 6 every device reads the same placeholder MAC: the Android ID tells them apart
            if ("02:00:00:00:00:00".equals(androidId)) {
                androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" before hashing. A null MAC
            // or Android ID throws here, the exception is swallowed, and androidId stays null, so
            // the method returns null.
            androidId = androidId.toUpperCase();
            androidId = androidId.replace(":", "");
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(androidId)) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.update(androidId.getBytes("UTF-8"));
                //获取加密后长度为16的字节数组,由于是128位
                byte[] messageDigest = digest.digest();
                //新建一个StringBuilder来组合返回的加密字符串
                //用来将字节转换为 16 进制表示的字符
                char hexDigits[] = {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                        'a', 'b', 'c', 'd', 'e', 'f'};
                // Two hex characters per digest byte: 16 bytes give 32 characters.
                StringBuilder stringBuilder = new StringBuilder(2 * messageDigest.length);
                for (byte currentByte : messageDigest) {
                    // The mask strips sign extension from the signed byte: byte 0xA7 is -89, -89
                    // >> 4 is -6, and -6 & 0x0f is 10, so the high digit is 'a'; -89 & 0x0f is 7,
                    // so the byte yields "a7".
                    char c0 = hexDigits[(currentByte >> 4) & 0x0f];
                    char c1 = hexDigits[currentByte & 0x0f];

                    stringBuilder.append(c0);
                    stringBuilder.append(c1);
                }
                androidId = stringBuilder.toString();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }

        return androidId;
    }

    /**
     * Recomputes the missing permissions instead of trusting the earlier check. If none are
     * missing, it requests nothing and does not call goInit.
     */
    private void OnConfirmDescription() {
        List<String> listPermissionNeeded = new ArrayList<>();
        if (_checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (_checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (_checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionNeeded.isEmpty()) {
            SharedPreferences sp = getSharedPreferences(FILENAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Stored in seconds to match checkReadTime's currentTimeMillis()/1000, which compares
            // against it to space out repeat requests.
            editor.putLong("lastopenagreetime",System.currentTimeMillis()/1000);
            // commit() writes synchronously, so the timestamp is saved before the system
            // permission prompt appears.
            editor.commit();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), 1002);
            }
        }
    }

    /**
     * Below API 23 this reports PERMISSION_DENIED, so every permission counts as missing; callers
     * guard the real request with their own SDK checks.
     */
    private int _checkSelfPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(permission);
        }

        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Chooses the launch path: the agreement dialog if it was never accepted, a permission round
     * if the last one is over two days old, else the game directly.
     */
    private void checkReadTime() {
        //判断是时候提示用户允许权限
        SharedPreferences sp = getSharedPreferences(FILENAME, MODE_PRIVATE);
        this.isAgreePrivate = sp.getInt("isagree", 0);
        if (isAgreePrivate == 0) {
            //没点击过同意
            createRequestWindow();
            return;
        }

        // Defaults to 0 when no request was ever stored, which makes diff the whole epoch-seconds
        // clock and always triggers a request.
        long lasttime = sp.getLong("lastopenagreetime", 0);
        long timenow = System.currentTimeMillis() / 1000;
        long diff = timenow - lasttime;
        // 60*60*24*2 is 172800 seconds. With lasttime 1,000,000 and now 1,172,801, diff is
        // 172,801, so permissions are requested again; at now 1,100,000 the game starts directly.
        if (diff > 60 * 60 * 24 * 2) {
            request_permissions();
        } else {
            goInit();
        }
    }

    /**
     * Shows the agreement dialog. It cannot be dismissed, so the user must either accept, which
     * runs whenRequestOK, or decline, which ends the process.
     */
    private void createRequestWindow() {
        Resources resources = getResources();
        int viewid = resources.getIdentifier(getPackageName() + ":layout/alter_ailag_agreememt", null, null);
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View layout = View.inflate(this,viewid, null);
        layout.setBackgroundColor(Color.WHITE);
        build.setView(layout);
        build.setCancelable(false);

        TextView title =  layout.findViewById(resources.getIdentifier(getPackageName() + ":id/agreement_title", null, null));
        title.setText("用户协议与隐私保护");
        title.setBackgroundColor(Color.WHITE);
        title.setTextColor(Color.BLACK);

        TextView msg = layout.findViewById(resources.getIdentifier(getPackageName() + ":id/agreement_message", null, null));
        String strMsg = "";
        strMsg += "感谢您选择青松岭游戏！\n\t";
        strMsg += "为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《青松岭游戏服务协议》、《青松岭游戏隐私政策》，以帮助您了解我们对您的个人信息的处理情况以及您享有的相关权利。\n\t";
        strMsg += "1.为向您提供账号注册/登录功能，我们将收集您的手机号码信息；为满足法律法规及相关主管部门的要求，我们将收集您的实名认证信息。\n\t";
        strMsg += "2.为保证游戏正常加载、记录您的 游戏等级与权益等信息，以及提供游戏版本更新服务等，我们将申请您的设备与存储权限。我们可能会申请您的相机、相册/存储权限，为您提供与客服沟通时发送图片等功能；我们可能会申请您的麦克风权限，为您提供玩家语音交流等功能。您的系统权限（包括相机、相册/存储、麦克风、设备等）仅在您的授权同意后，在您授权的范围内进行访问。查阅《应用权限清单》。\n\t";
        strMsg += "3.未经您的授权同意，我们不会和任何第三方共享您的个人信息。我们的产品中接入的第三方SDK类服务商的具体信息，请您查阅《青松岭游戏第三方SDK类服务商》。\n\t";
        strMsg += "4.您可以在我们的产品中管理您的个人信息和相关授权。\n";
        strMsg += "如您对以上协议有任何疑问，可通过人工客服或发邮件至privacy@game.example与我们联系。\n";
        strMsg += "点击“同意并继续”，代表您已同意前述协议及以上全部约定！\n";

        SpannableString spannableString = new SpannableString(strMsg);
        // Each link covers a hard-coded character range of strMsg ([45,56), [57,68), [342,350) and
        // [412,429)). Editing text before a range moves the characters it covers, and an end past
        // the text length makes setSpan throw.
        spannableString.setSpan(new URLSpan("https://game.example/web/page/agreement/regist.html") ,45,56, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new URLSpan("http://sale.game.example/news-template/?cmsId=10520191028175615700&newsId=18") ,57,68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new URLSpan("http://sale.game.example/news-template/?cmsId=10520191028175615700&newsId=4573") ,342,350, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new URLSpan("http://sale.game.example/news-template/?cmsId=10520191028175615700&newsId=4791") ,412,429, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msg.setText(spannableString);
        msg.setBackgroundColor(Color.WHITE);
        msg.setTextColor(Color.BLACK);
        // LinkMovementMethod makes the URLSpans above respond to taps.
        msg.setMovementMethod(LinkMovementMethod.getInstance());

        build.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                whenRequestOK();
            }
        });
        build.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                // Ends the whole process, not just this activity, so nothing further from the app
                // runs.
                System.exit(0);
            }
        });
        build.show();
    }

    /**
     * The stored time is read here only for the log line. On API 23+ missing permissions lead to
     * the explanation dialog, otherwise to goInit; below API 23 it always calls goInit.
     */
    private void request_permissions() {
        SharedPreferences sp = getSharedPreferences(FILENAME, MODE_PRIVATE);
        long lasttime = sp.getLong("lastopenagreetime", 0);
        long timenow = System.currentTimeMillis() / 1000;
        Log.v(TAG, "lasttime=" + lasttime + "   nowtime:" + timenow);

        //6.0及以上版本才能使用权限管理机制，6.0以下默认有权限，不需要手动申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionNeeded = new ArrayList<>();
            if (_checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (_checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (_checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!listPermissionNeeded.isEmpty()) {
                CreateDescriptionWindow();
            } else {
                goInit();
            }
        } else {
            goInit();
        }
    }

    /**
     * Runs when the agreement is accepted.
     */
    private void whenRequestOK() {
        //点击了同意
        SharedPreferences sp = getSharedPreferences(FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("isagree",1);
        // Saved synchronously so the next launch skips the agreement dialog even if the process
        // ends soon after.
        editor.commit();  // 提交修改

        // This may already call goInit and finish the activity; the post below still goes out
        // because sendPost runs on its own thread.
        request_permissions();

        String devid = EmptyActivity.GetDeviceId(this);
        // devid is placed unencoded in both device fields, and op_type 1 records acceptance.
        this.sendPost("accid=0&devid=" + devid + "&qiyi_devid=" + devid + "&authorize_type=AGREE_PRIVACY&op_type="
        + "1");
    }

    /**
     * Finishing after the launch keeps Back from returning to this gate.
     */
    public void goInit() {
        Intent it = new Intent(EmptyActivity.this, MainActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * Posts one record per returned permission, with op_type 1 when granted and 0 otherwise, then
     * starts the game whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("test", "onRequestPermissionsResult.......");

        String devid = EmptyActivity.GetDeviceId(this);
        for (int idx = 0; idx < permissions.length; ++idx) {
            // Rebuilt on each iteration so every post carries exactly one permission.
            String params = "accid=0&devid=" + devid + "&qiyi_devid=" + devid + "&";
            final String permission = permissions[idx];

            // Permissions other than these three produce no post.
            switch (permission) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    // The length check counts a missing grant result as denied instead of indexing
                    // past the array.
                    if (grantResults.length > idx && grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                        params += "authorize_type=READ_EXTERNAL_STORAGE";
                        params += "&op_type=1";
                        Log.e("test", "thread .. READ_EXTERNAL_STORAGE..1");
                    } else {
                        params += "authorize_type=READ_EXTERNAL_STORAGE";
                        params += "&op_type=0";
                        Log.e("test", "thread .. READ_EXTERNAL_STORAGE..0");
                    }
                    sendPost(params);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (grantResults.length > idx && grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                        params += "authorize_type=WRITE_EXTERNAL_STORAGE";
                        params += "&op_type=1";
                        Log.e("test", "thread .. WRITE_EXTERNAL_STORAGE..1");
                    } else {
                        params += "authorize_type=WRITE_EXTERNAL_STORAGE";
                        params += "&op_type=0";
                        Log.e("test", "thread .. WRITE_EXTERNAL_STORAGE..0");
                    }
                    sendPost(params);
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if (grantResults.length > idx && grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                        params += "authorize_type=READ_PHONE_STATE";
                        params += "&op_type=1";
                        Log.e("test", "thread .. READ_PHONE_STATE..1");
                    } else {
                        params += "authorize_type=READ_PHONE_STATE";
                        params += "&op_type=0";
                        Log.e("test", "thread .. READ_PHONE_STATE..0");
                    }
                    sendPost(params);
                    break;
            }
        }

        // The posts have only been started on background threads at this point, so MainActivity
        // opens without waiting for them.
        goInit();
    }

    /**
     * 在后台线程中以表单形式提交授权记录
     * @param content 表单内容
     */
    public void sendPost(final String content) {
        // Each call starts a new thread, so posts have no ordering between them. Responses are
        // only logged, and an IOException is printed and dropped without a retry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("test", "thread .. run" + "https://login.server.example:19000/device_authorize");

                try {
                    URL url = new URL("https://login.server.example:19000/device_authorize");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Required for getOutputStream to send a request body.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    // 设置连接超时：可根据业务需求调大或者调小
                    connection.setConnectTimeout(10000);
                    // 设置读取超时：
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        // The body is sent as given, with no URL encoding, so callers must build a
                        // valid form string.
                        byte[] bs = content.getBytes();
                        outputStream.write(bs);
                        outputStream.flush();
                    }

                    // Returns once the request is sent and the status is read; codes other than
                    // 200 are only logged.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log.e("test", " HttpURLConnection.HTTP_OK");

                        InputStream inputStream = connection.getInputStream();
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        }

                        Log.e("test", sb.toString());
                    } else {
                        Log.e("test", " HttpURLConnection.HTTP_NO_CONTENT");
                    }
                    connection.disconnect();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
