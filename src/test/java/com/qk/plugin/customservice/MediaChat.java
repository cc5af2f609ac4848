package com.qk.plugin.customservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qk.plugin.customservice.view.ChatActivity;

import device.Servers;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;

/** The chat open with the servers up; the page's actions sent and its answers awaited. */
public abstract class MediaChat extends ChatBase {
    protected ChatActivity chat;

    @Before
    public void openChat() throws Exception {
        Servers.start();
        chat = open();
    }

    /** The page calls callAndroidFunction; params go under both "params" and "data". */
    protected void page(String action, String params) {
        send("{\"action\":\"" + action + "\",\"params\":" + params + ",\"data\":" + params + "}");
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
