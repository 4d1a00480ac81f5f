/*
 * A WebView whose four constructors each route the incoming context through the static fixContext
 * hook before reaching the matching WebView constructor, giving one place to adjust the context
 * every instance is built with.
 */
package com.dalvavio.smsec.core.resources.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        // fixContext is static because Java allows no instance method call before super returns.
        super(fixContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(fixContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(fixContext(context), attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle, int privateBrowsing) {
        super(fixContext(context), attrs, defStyle, privateBrowsing);
    }

    // the context is passed on unchanged
    public static Context fixContext(Context context) {
        return context;
    }
}
