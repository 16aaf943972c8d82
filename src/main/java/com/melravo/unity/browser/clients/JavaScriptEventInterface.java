package com.melravo.unity.browser.clients;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melravo.unity.browser.listeners.JavaScriptEventListener;

/**
 * Added to the page under the game object's name, so the page can call
 * window[gameObjectName].postMessage("...") to reach Unity. Calls arrive on the WebView's
 * JavaScript bridge thread, not the UI thread.
 */
public class JavaScriptEventInterface {
    private static final String TAG = "JavaScriptEventInterface";
    private final JavaScriptEventListener listener;

    public JavaScriptEventInterface(JavaScriptEventListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        Log.i(TAG, "postMessage get called, message: " + message);
        listener.onJavaScriptEvent(message);
    }
}
