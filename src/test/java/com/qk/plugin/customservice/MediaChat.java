package com.qk.plugin.customservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.qk.plugin.customservice.service.QKJS_JAVA;
import com.qk.plugin.customservice.view.ChatActivity;

import device.Servers;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The chat opened as the game opens it, and the page's side: actions sent, answers awaited. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatPage.class)
public abstract class MediaChat {
    protected ChatActivity chat;
    private ActivityController<ChatActivity> controller;

    @Before
    public void openChat() throws Exception {
        ChatPage.reset();
        Servers.start();
        Activity game = Robolectric.setupActivity(Activity.class);
        QKCustomService.getInstance().openCustomService(game);
        controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        chat = controller.get();
    }

    @After
    public void closeChat() {
        controller.destroy();
    }

    /** The page calls callAndroidFunction; params go under both "params" and "data". */
    protected void page(String action, String params) {
        Object bridge = shadowOf(QKCustomService.getInstance().getWebView()).getJavascriptInterface("QKJS_JAVA");
        ((QKJS_JAVA) bridge).callAndroidFunction("{\"action\":\"" + action + "\",\"params\":" + params + ",\"data\":" + params + "}");
    }

    /** The params of one call to the page's handler. */
    protected static JSONObject params(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1)).optJSONObject("params");
    }

    /** Runs the main looper until the page has had n calls of the action (at most 60 s). */
    protected List<String> await(String action, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (ChatPage.count(action) < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(action + " " + ChatPage.SCRIPTS, ChatPage.count(action) >= n);
        return ChatPage.SCRIPTS.stream().filter(s -> s.contains("\"action\":\"" + action + "\"")).collect(Collectors.toList());
    }
}
