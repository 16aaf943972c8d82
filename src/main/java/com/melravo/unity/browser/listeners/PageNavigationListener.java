package com.melravo.unity.browser.listeners;

/**
 * Implemented by Unity's scripts: the navigation events of the browser's main frame.
 */
public interface PageNavigationListener {
    /**
     * @return true lets the navigation go on, false stops it
     */
    boolean onPageStarted(String url);

    void onPageFinished(String url);

    void onPageError(String url, String error);
}
