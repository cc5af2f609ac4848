/*
 * Keeps one chat WebView for the whole process and opens the chat screen for it. openCustomService
 * builds the view lazily on its first call: it enables JavaScript, registers the QKJS_JAVA bridge
 * that the page calls into, and sets isLoad once a page finishes loading. Every call then starts
 * ChatActivity, and later callers reach the same view through getWebView.
 */
package com.qk.plugin.customservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qk.plugin.customservice.customview.ScrollWebView;
import com.qk.plugin.customservice.service.QKJS_JAVA;
import com.qk.plugin.customservice.view.ChatActivity;

/**
 * Holds the one chat WebView that every ChatActivity shows, so the page and its state outlive the screen.
 */
public class QKCustomService {
    // 客服聊天页
    public static String URL = "http://cs.server.example:19000/chat/index.html";

    /**
     * Created by the first getInstance call; the tests set it back to null by reflection between
     * runs.
     */
    private static QKCustomService instance;

    /**
     * Null until the first openCustomService call, so getWebView returns null before then.
     */
    private ScrollWebView webView;

    // true once the page has finished loading
    public boolean isLoad = false;

    public static QKCustomService getInstance() {
        if (instance == null) {
            instance = new QKCustomService();
        }
        return instance;
    }

    public ScrollWebView getWebView() {
        return webView;
    }

    /**
     * 打开客服
     */
    public void openCustomService(Activity activity) {
        // Only the first call builds the view. Later calls reuse it together with its loaded page,
        // so isLoad keeps the value it already had.
        if (webView == null) {
            // The application context outlives the activity passed in, so the shared view does not
            // keep that activity alive.
            Context context = activity.getApplicationContext();
            webView = new ScrollWebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            // The page calls the bridge under this name, and the tests find the bridge object by
            // the same name.
            webView.addJavascriptInterface(new QKJS_JAVA(context, webView), "QKJS_JAVA");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Set after any finished load and never cleared in this class.
                    isLoad = true;
                }
            });
        }
        // Runs on every call, whether or not the view was just created.
        activity.startActivity(new Intent(activity, ChatActivity.class));
    }
}
