package com.melravo.unity.browser.listeners;

/**
 * Implemented by Unity's scripts: gets the page's JavaScript alerts instead of a native dialog.
 */
public interface JavaScriptListener {
    void onJsAlert(String url, String message);
}
