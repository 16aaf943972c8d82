package com.melravo.unity.browser.internal;

/**
 * Lets CustomWebViewClient stop the current navigation of the dialog that owns the WebView.
 */
public interface StopNavigationListener {
    void stopNavigation();
}
