package com.melravo.unity.browser.clients;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melravo.unity.browser.internal.StopNavigationListener;
import com.melravo.unity.browser.listeners.JsObjectFrameListener;
import com.melravo.unity.browser.listeners.PageNavigationListener;

/**
 * Hands the main frame's navigation events to the listeners Unity set; a navigation the
 * PageNavigationListener refuses is stopped through the StopNavigationListener.
 */
public class CustomWebViewClient extends WebViewClient {
    private static final String TAG = "CustomWebViewClient";
    private final StopNavigationListener stopNavigationListener;
    private PageNavigationListener pageNavigationListener = null;
    private JsObjectFrameListener jsObjectFrameListener = null;

    // The callbacks receive the WebView they serve, so webView is not kept.
    public CustomWebViewClient(StopNavigationListener stopNavigationListener, WebView webView) {
        this.stopNavigationListener = stopNavigationListener;
    }

    public void setPageNavigationListener(PageNavigationListener pageNavigationListener) {
        this.pageNavigationListener = pageNavigationListener;
    }

    public void setJsObjectFrameListener(JsObjectFrameListener jsObjectFrameListener) {
        this.jsObjectFrameListener = jsObjectFrameListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i(TAG, "onPageStarted, url: " + url);
        super.onPageStarted(view, url, favicon);
        if (pageNavigationListener != null && !pageNavigationListener.onPageStarted(url)) {
            stopNavigationListener.stopNavigation();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished, url: " + url);
        super.onPageFinished(view, url);
        if (pageNavigationListener != null) {
            pageNavigationListener.onPageFinished(url);
        }
        if (jsObjectFrameListener != null) {
            jsObjectFrameListener.onJsObjectFrameReady(url);
        }
    }

    // The older form is called for main-frame errors on every API level (from API 23 by the
    // default onReceivedError(WebView, WebResourceRequest, WebResourceError)).
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "onReceivedError, url: " + failingUrl + "; error: " + description);
        if (pageNavigationListener != null) {
            pageNavigationListener.onPageError(failingUrl, description);
        }
    }
}
