/*
 * Base class for the chat tests. Each test starts from cleared shared state, opens ChatActivity
 * the way a game would through QKCustomService, and sends page calls straight to the bridge object
 * registered on the shared WebView. open must run before send or web, because the WebView and its
 * bridge exist only after openCustomService. The controller is kept so that the activity is
 * destroyed after each test.
 */
package com.qk.plugin.customservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.view.View;

import com.qk.plugin.customservice.customview.ScrollWebView;
import com.qk.plugin.customservice.service.QKJS_JAVA;
import com.qk.plugin.customservice.utils.QKResourceUtil;
import com.qk.plugin.customservice.view.ChatActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Opens the chat as the game does and talks to it as the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatPage.class)
public abstract class ChatBase {
    protected ActivityController<ChatActivity> controller;

    @Before
    public void reset() {
        // Clears the singleton, the recorded scripts and other static state, so that each test
        // builds a fresh WebView.
        ChatPage.reset();
    }

    @After
    public void destroy() {
        // Tests that never open the chat leave the controller null.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Opens the chat online (Robolectric's default network is not connected). */
    protected ChatActivity open() {
        network(ConnectivityManager.TYPE_WIFI);
        // A plain activity plays the game. openCustomService starts ChatActivity from it, and
        // Robolectric records that intent instead of launching it.
        Activity game = Robolectric.setupActivity(Activity.class);
        QKCustomService.getInstance().openCustomService(game);
        // The recorded intent is replayed so ChatActivity is created and taken through its
        // lifecycle up to resumed.
        controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** The page's call (' stands for "); returns the direct answer. */
    protected static String send(String json) {
        // Robolectric's WebView shadow keeps objects added with addJavascriptInterface by name, so
        // the bridge can be called with no page loaded.
        QKJS_JAVA page = (QKJS_JAVA) shadowOf(web()).getJavascriptInterface("QKJS_JAVA");
        // Because every ' is swapped for ", a value in the JSON cannot contain an apostrophe of
        // its own.
        return page.callAndroidFunction(json.replace('\'', '"'));
    }

    protected static ScrollWebView web() {
        return QKCustomService.getInstance().getWebView();
    }

    /** A connected network of this type, or none for -1. */
    protected static void network(int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED));
    }

    protected static View view(Activity activity, String id) {
        // Ids are looked up by name through QKResourceUtil, as the plug-in does.
        return activity.findViewById(QKResourceUtil.getID(activity, id));
    }

    protected static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time on Robolectric's paused
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for what a BACKGROUND handler does. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries of 10 ms, about 5 seconds, running due main-looper tasks each time so
        // that work posted to the UI thread takes effect; the final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }
}
