package com.melravo.unity.browser.listeners;

/**
 * Implemented by Unity's scripts: told when BrowserActivity has been created, so that
 * BrowserActivity.getBrowserDialog() is ready.
 */
public interface BrowserProxyListener {
    void activityStarted();
}
