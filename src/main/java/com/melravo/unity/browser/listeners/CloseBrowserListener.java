package com.melravo.unity.browser.listeners;

/**
 * Implemented by Unity's scripts.
 */
public interface CloseBrowserListener {
    /**
     * Called when the close button is tapped: true lets the browser close, false keeps it open.
     */
    boolean onClosingBrowser();

    void onBrowserClosed();
}
