/*
 * A WebView built from a context alone, which also declares a callback interface for scroll
 * changes and for reaching the page's top or end.
 */
package com.qk.plugin.customservice.customview;

import android.content.Context;
import android.webkit.WebView;

public class ScrollWebView extends WebView {

    public ScrollWebView(Context context) {
        super(context);
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);
    }
}
