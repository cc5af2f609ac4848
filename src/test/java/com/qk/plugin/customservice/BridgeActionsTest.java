/*
 * Drives the chat bridge through its JSON actions as the page would, using ChatBase. It checks the
 * visible effect of each action: views shown or hidden, the keyboard, the clipboard, deleted
 * caches, network type codes, started intents, the navigation bar colour, vibration and sound, and
 * notifications. Effects produced by a background handler are checked with await, which polls; the
 * rest are asserted as soon as send returns.
 */
package com.qk.plugin.customservice;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import com.qk.plugin.customservice.utils.QKResourceUtil;
import com.qk.plugin.customservice.view.ChatActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class BridgeActionsTest extends ChatBase {

    @Test
    public void pageLoadedHidesTheLoaderAndShowWaitPageShowsIt() throws Exception {
        ChatActivity activity = open();
        // pageLoaded takes effect before send returns, so the views are checked at once, while
        // showWaitPage's effect needs await.
        send("{'action':'pageLoaded'}");
        assertEquals(GONE, view(activity, "load_page").getVisibility());
        assertEquals(GONE, view(activity, "close_container").getVisibility());
        send("{'action':'showWaitPage'}");
        await(() -> view(activity, "load_page").getVisibility() == VISIBLE
                && view(activity, "close_container").getVisibility() == VISIBLE);
    }

    @Test
    public void softInputShowsAndHides() {
        // Robolectric's input method shadow records whether the soft keyboard is showing.
        var input = shadowOf(open().getSystemService(InputMethodManager.class));
        send("{'action':'showSoftInput'}");
        assertTrue(input.isSoftInputVisible());
        send("{'action':'hideSoftInput'}");
        assertFalse(input.isSoftInputVisible());
    }

    @Test
    public void copyTextFillsTheClipboard() {
        ChatActivity activity = open();
        send("{'action':'copyText','data':{'text':'hi'}}");
        // The clip's first item must hold the text sent as data.text.
        assertEquals("hi", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void clearCacheDeletesWebViewDatabasesAndCaches() throws Exception {
        ChatActivity activity = open();
        // Both WebView database files and both cache folders, inside the internal and the external
        // cache directories, must be gone after each action.
        File web = new File(activity.getCacheDir(), "webviewCache");
        File external = new File(activity.getExternalCacheDir(), "webcache");
        File[] files = {activity.getDatabasePath("webview.db"), activity.getDatabasePath("webviewCache.db"), web, external};
        // Both action names must do the same cleanup. The files are recreated before each action,
        // and createNewFile returning false would mean the previous action left them behind.
        for (String action : new String[] {"clearCache", "clearWebViewCache"}) {
            // Files nested inside the cache folders check that the deletion is recursive, since
            // the folders themselves must disappear too.
            for (File file : new File[] {files[0], files[1], new File(web, "d/f"), new File(external, "f")}) {
                file.getParentFile().mkdirs();
                assertTrue(file.createNewFile());
            }
            send("{'action':'" + action + "'}");
            for (File file : files) {
                assertFalse(file.exists());
            }
        }
    }

    @Test
    public void netTypeVersionAndCacheSizeAreAnsweredDirectly() throws Exception {
        ChatActivity activity = open();
        // These actions answer through send's return value, not through a script run in the page.
        network(-1);
        assertEquals("0", send("{'action':'getNetType'}"));
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("5", send("{'action':'getNetType'}"));
        network(ConnectivityManager.TYPE_MOBILE);
        var phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        // iDEN, HSPA+, LTE, NR
        for (int[] type : new int[][] {{11, 2}, {15, 3}, {13, 4}, {20, 6}}) {
            // Each pair is a telephony network type and the code the bridge must answer; for
            // example, LTE (13) answers 4.
            phone.setNetworkType(type[0]);
            assertEquals(type[1] + "", send("{'action':'getNetType'}"));
        }

        assertEquals("1", send("{'action':'getVersion'}"));

        // The size is measured against what is already cached. Writing 1000 internal and 234
        // external bytes must raise it by exactly 1234.
        long before = Long.parseLong(send("{'action':'getWebViewCacheSize'}"));
        Files.write(new File(activity.getCacheDir(), "a").toPath(), new byte[1000]);
        Files.write(new File(activity.getExternalCacheDir(), "b").toPath(), new byte[234]);
        assertEquals(before + 1234 + "", send("{'action':'getWebViewCacheSize'}"));
    }

    @Test
    public void qqJoinGroupOpensQqOnlyWhenInstalled() {
        open();
        var app = RuntimeEnvironment.getApplication();
        String join = "{'action':'QQ_joinGroup','data':{'key':'K1'}}";
        // Before the package is installed, no activity is started.
        send(join);
        assertNull(shadowOf(app).getNextStartedActivity());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        send(join);
        // The key K1 must appear URL-encoded inside the url parameter of the deep link.
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DK1",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void setBottomViewColorColoursTheNavigationBar() throws Exception {
        ChatActivity activity = open();
        send("{'action':'setBottomViewColor','data':{'a':255,'r':1,'g':2,'b':3}}");
        // The colour is applied later by the background handler, so the test polls; a is alpha and
        // r, g and b are the channels.
        await(() -> activity.getWindow().getNavigationBarColor() == Color.argb(255, 1, 2, 3));
    }

    @Test
    public void playSoundFollowsTheRingerMode() throws Exception {
        ChatActivity activity = open();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Ring volume is fixed at 5, so only the ringer mode changes from case to case.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        var vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source gets default media info so that Robolectric's player accepts it, and each
        // created player's shadow is collected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The raw-resource URI that the sound name "boing" must resolve to.
        String boing = "android.resource://" + activity.getPackageName() + "/" + QKResourceUtil.getRawId(activity, "boing");
        // ringer mode, stopVibration, stopVoice → vibrates, sounds
        Object[][] cases = {
                {RINGER_MODE_SILENT, "0", "0", false, false},
                {RINGER_MODE_VIBRATE, "0", "0", true, false},
                {RINGER_MODE_VIBRATE, "1", "0", false, false},
                {RINGER_MODE_NORMAL, "0", "0", true, true},
                {RINGER_MODE_NORMAL, "1", "0", false, true},
                {RINGER_MODE_NORMAL, "0", "1", true, false}};
        // i is both the case index and the blue value used as a done marker below.
        for (int i : new int[] {0, 1, 2, 3, 4, 5}) {
            Object[] c = cases[i];
            audio.setRingerMode((int) c[0]);
            players.clear();
            idle(1000);
            // The sound request is JSON carried as a string inside data, so JSONObject builds it
            // and quotes the inner string.
            String sound = new JSONObject().put("data", "boing").put("stopVibration", c[1]).put("stopVoice", c[2]).toString();
            send(new JSONObject().put("action", "playSound").put("data", new JSONObject().put("data", sound)).toString());
            // one thread handles both in order: the colour tells the sound is done
            send("{'action':'setBottomViewColor','data':{'b':" + i + "}}");
            // With only b given, the expected colour int is i itself, since alpha, red and green
            // are 0; for example, case 3 waits for colour 3.
            await(() -> activity.getWindow().getNavigationBarColor() == i);
            // By the table, vibration follows vibrate or normal ringer mode unless stopVibration
            // is "1", and silent mode never vibrates.
            assertEquals(c[3], vibrator.isVibrating());
            // A sound counts only if some player has the boing URI and is started; by the table,
            // that happens in normal mode unless stopVoice is "1".
            assertEquals(c[4], players.stream().anyMatch(p -> boing.equals(p.getSourceUri() + "")
                    && p.getState() == ShadowMediaPlayer.State.STARTED));
        }
    }

    @Test
    public void pushMessageNotifiesOnlyInTheBackground() {
        ChatActivity activity = open();
        var processes = shadowOf(activity.getSystemService(ActivityManager.class));
        // Only the process name and importance matter to ClassUtil; pid 1 and the empty package
        // list do not.
        RunningAppProcessInfo process = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // In the foreground, pushMessage must post no notification.
        processes.setProcesses(List.of(process));
        String push = "{'action':'pushMessage','data':{'title':'T','msg':'M','id':'7'}}";
        send(push);
        var notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        assertEquals(0, notifications.size());

        // Cached importance counts as background, so the same push now posts a notification.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        processes.setProcesses(List.of(process));
        send(push);
        // The id "7" is numeric, so it becomes notification id 7.
        Notification notification = notifications.getNotification(7);
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(QKResourceUtil.getDrawableId(activity, "notify_icon_small"), notification.getSmallIcon().getResId());
        // Tapping must open the package's launch activity, taken from the package manager's launch
        // intent.
        assertEquals("com.quavotor.fzhy.iqiyi.privacy.MySpashActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
