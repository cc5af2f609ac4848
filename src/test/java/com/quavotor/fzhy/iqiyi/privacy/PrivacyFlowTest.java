/*
 * Walks the first-run privacy flow. The launcher splash finishes after SPLASH_MILLIS and starts
 * EmptyActivity. EmptyActivity shows the agreement dialog until "isagree" is stored. After
 * agreement, it shows a permission-list dialog if any of three permissions is missing, requests
 * them with code 1002, and posts each answer as a form to the test server before starting
 * MainActivity. The "shareisagree" preferences also hold lastopenagreetime in seconds, which makes
 * later starts ask again after two days. A last test checks how the device id is chosen.
 */
package com.quavotor.fzhy.iqiyi.privacy;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.qk.game.MainActivity;
import com.qk.game.SplashActivity;
import com.quavotor.xylib.AndroidTool;

import device.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PrivacyFlowTest {
    /**
     * The order matches the requested permissions and the grant results passed back in the tests.
     */
    private static final String[] PERMISSIONS = {READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is private mode.
        prefs = app.getSharedPreferences("shareisagree", 0);
        Servers.start();
        // Cleared for each test, so the form checks see only this test's posts.
        Servers.FORMS.clear();
    }

    private Intent splash() {
        Activity splash = Robolectric.buildActivity(MySpashActivity.class).setup().get();
        // Runs the clock through the splash delay, so its delayed start of the next screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MILLIS));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private EmptyActivity launch() {
        // Starts EmptyActivity with the splash's own intent, as a real launch would.
        return Robolectric.buildActivity(EmptyActivity.class, splash()).setup().get();
    }

    private static AlertDialog dialog(String title, String positive) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(id("agreement_title"))).getText().toString());
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    /**
     * Looks up resource ids by name at run time.
     */
    private static int id(String name) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work a click posts before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The expected form body: account 0, the device id twice, the authorization type, and op 1 for
     * agreed or granted and 0 for denied.
     */
    private static String form(Activity activity, String type, int op) {
        String id = EmptyActivity.GetDeviceId(activity);
        return "accid=0&devid=" + id + "&qiyi_devid=" + id + "&authorize_type=" + type + "&op_type=" + op;
    }

    /**
     * Posts arrive asynchronously, so this polls up to 100 times at 50 ms, about 5 s, before
     * asserting.
     */
    private static void awaitForms(String... forms) throws InterruptedException {
        for (int i = 0; i < 100 && !Servers.FORMS.containsAll(List.of(forms)); i++) {
            Thread.sleep(50);
        }
        assertTrue(Servers.FORMS.toString(), Servers.FORMS.containsAll(List.of(forms)));
    }

    /**
     * The game counts as started when MainActivity is launched and this screen is finishing.
     */
    private static void assertGameStarted(Activity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherSplashStartsEmptyActivity() {
        assertEquals(EmptyActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void firstRunShowsAgreementWithFourLinks() {
        launch();
        AlertDialog dialog = dialog("用户协议与隐私保护", "同意并继续");
        assertEquals("不同意", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Spanned msg = (Spanned) ((TextView) dialog.findViewById(id("agreement_message"))).getText();
        // Each of the four links must span exactly one 《…》 title, in order, and no title may be
        // left without a link.
        URLSpan[] spans = msg.getSpans(0, msg.length(), URLSpan.class);
        assertEquals(4, spans.length);
        Matcher titles = Pattern.compile("《[^》]*》").matcher(msg);
        for (URLSpan span : spans) {
            assertTrue(titles.find());
            assertEquals(titles.start() + "-" + titles.end(), msg.getSpanStart(span) + "-" + msg.getSpanEnd(span));
        }
        assertFalse(titles.find());
    }

    @Test
    public void agreeStoresPostsAndDescribesMissingPermissions() throws Exception {
        EmptyActivity activity = launch();
        click(dialog("用户协议与隐私保护", "同意并继续"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("isagree", 0));
        awaitForms(form(activity, "AGREE_PRIVACY", 1));
        dialog("权限列表", "确认");

        // With preferences cleared and every permission granted, agreeing goes straight to the
        // game without the permission list.
        prefs.edit().clear().commit();
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity = launch();
        click(dialog("用户协议与隐私保护", "同意并继续"), AlertDialog.BUTTON_POSITIVE);
        assertGameStarted(activity);
        awaitForms(form(activity, "AGREE_PRIVACY", 1));
    }

    @Test
    public void disagreeFinishesAndExits() {
        EmptyActivity activity = launch();
        AlertDialog dialog = dialog("用户协议与隐私保护", "同意并继续");
        String exit = null;
        // This security manager allows everything except exit, which it turns into an exception
        // carrying the status, so the test keeps running and can read that status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(dialog, AlertDialog.BUTTON_NEGATIVE);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Restored in finally whether or not exit was called.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmRequestsPermissionsAndPostsEachAnswer() throws Exception {
        EmptyActivity activity = launch();
        click(dialog("用户协议与隐私保护", "同意并继续"), AlertDialog.BUTTON_POSITIVE);
        click(dialog("权限列表", "确认"), AlertDialog.BUTTON_POSITIVE);
        // Confirming stores the current time in seconds, allowed to be off by up to 5.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - prefs.getLong("lastopenagreetime", 0)) < 5);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // 0 is granted and -1 denied, so the three forms carry op 1, 0 and 1.
        activity.onRequestPermissionsResult(1002, PERMISSIONS, new int[] {0, -1, 0});
        awaitForms(form(activity, "READ_PHONE_STATE", 1), form(activity, "READ_EXTERNAL_STORAGE", 0),
                form(activity, "WRITE_EXTERNAL_STORAGE", 1));
        assertGameStarted(activity);
    }

    @Test
    public void laterStartsAskAgainAfterTwoDays() {
        long now = System.currentTimeMillis() / 1000;
        // Sixty seconds short of two days: no dialog, and the game starts.
        prefs.edit().putInt("isagree", 1).putLong("lastopenagreetime", now - 2 * 86400 + 60).commit();
        assertGameStarted(launch());

        // Sixty seconds past two days: the permission list appears again.
        prefs.edit().putLong("lastopenagreetime", now - 2 * 86400 - 60).commit();
        launch();
        dialog("权限列表", "确认");

        // With every permission granted, the game starts even though the last time shown is old.
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertGameStarted(launch());
    }

    @Test
    public void deviceIdIsTelephonyIdElseMacHash() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("864209031234567");
        // Without phone-state permission, both getters fall back to a hash.
        telephony.setReadPhoneStatePermission(false);
        // EmptyActivity and AndroidTool must give the same id.
        List<Function<Activity, String>> getters = List.of(EmptyActivity::GetDeviceId, AndroidTool::GetDeviceId);
        // the platform's placeholder MAC is the same on every device: the Android ID stands in for it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f");
        for (String mac : new String[] {"0a:1b:2c:3d:4e:5f", "02:00:00:00:00:00"}) {
            shadowOf(wifi).setMacAddress(mac);
            for (Function<Activity, String> getter : getters) {
                // MD5 of "0A1B2C3D4E5F"
                assertEquals(mac, "04373bcd90003faaa0880577512b6251", getter.apply(activity));
            }
        }
        // With permission, the telephony device id is returned as it is.
        telephony.setReadPhoneStatePermission(true);
        for (Function<Activity, String> getter : getters) {
            assertEquals("864209031234567", getter.apply(activity));
        }
    }
}
