package com.qk.plugin.customservice;

import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.qk.plugin.customservice.view.ChatActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat page's side in tests: records every script the app runs in the page (use it with
 * {@code @Config(shadows = ChatPage.class)}), and clears the plug-in's shared state between tests.
 */
@Implements(WebView.class)
public class ChatPage extends ShadowWebView {
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The calls to the page's handler so far whose JSON names this action. */
    public static long count(String action) {
        return SCRIPTS.stream().filter(s -> s.contains("\"action\":\"" + action + "\"")).count();
    }

    public static void reset() {
        SCRIPTS.clear();
        ReflectionHelpers.setStaticField(QKCustomService.class, "instance", null);
        ReflectionHelpers.setStaticField(ChatActivity.class, "isLoaded", false);
        // FileProvider keeps each authority's roots, and every test has new app folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
