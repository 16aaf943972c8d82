package com.melravo.unity.browser.listeners;

/**
 * Implemented by Unity's scripts: told when a page has finished loading, so the JavaScript objects
 * added to the WebView are now reachable from its frame.
 */
public interface JsObjectFrameListener {
    void onJsObjectFrameReady(String url);
}
