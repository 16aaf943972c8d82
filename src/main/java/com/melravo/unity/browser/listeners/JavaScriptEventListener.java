package com.melravo.unity.browser.listeners;

/**
 * Implemented by Unity's scripts: gets what the page posts to the JavaScriptEventInterface object
 * added under the game object's name.
 */
public interface JavaScriptEventListener {
    void onJavaScriptEvent(String message);
}
