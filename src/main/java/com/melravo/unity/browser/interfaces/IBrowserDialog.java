/*
 * Lists the operations Unity's scripts use on one browser dialog. They cover loading HTML or a
 * URL, stopping navigation, attaching the listener interfaces and JavaScript objects, running
 * scripts, setting colours, dim, bounds and close-button look, and showing, clearing and closing
 * the browser. Each listener setter takes one of the interfaces from the listeners package.
 */
package com.melravo.unity.browser.interfaces;

import com.melravo.unity.browser.listeners.CloseBrowserListener;
import com.melravo.unity.browser.listeners.JavaScriptEventListener;
import com.melravo.unity.browser.listeners.JavaScriptExecutionListener;
import com.melravo.unity.browser.listeners.JavaScriptListener;
import com.melravo.unity.browser.listeners.JsObjectFrameListener;
import com.melravo.unity.browser.listeners.PageNavigationListener;
import com.melravo.unity.browser.models.Rectangle;
import com.melravo.unity.browser.models.Size;

/**
 * What Unity's scripts call on the browser dialog (BrowserActivity.getBrowserDialog()).
 */
public interface IBrowserDialog {
    void initializeBrowserDialog();
    void loadHtml(String html);
    void openUrl(String url);
    void setInitialUrl(String url);
    String getUrl();
    void stopCurrentNavigation();
    void setCloseButtonColorRgb(int r, int g, int b);
    void setCloseButtonColorHex(String colorHex);
    void setCloseButtonDrawable(int drawableId);
    void setCloseBrowserListener(CloseBrowserListener closeBrowserListener);
    void setPageNavigationListener(PageNavigationListener pageNavigationListener);
    void setJsObjectFrameListener(JsObjectFrameListener jsObjectFrameListener);
    void setJavaScriptListener(JavaScriptListener javaScriptListener);
    /**
     * gameObjectName is the window property the page posts through. A JavaScriptEventInterface is
     * added under that name, and it passes each message to listener.
     */
    void setJavaScriptEventListener(JavaScriptEventListener listener, String gameObjectName);
    void addJavaScriptInterface(Object object, String interfaceName);
    /**
     * The answer arrives on javaScriptExecutionListener: onExecuted when the script succeeds, or
     * onError with the JSON-encoded error string.
     */
    void executeJavaScript(String script, JavaScriptExecutionListener javaScriptExecutionListener);
    void setWebContentsDebuggingEnabled(Boolean enabled);
    /**
     * The activation background colour is both set and read as a hex string, so
     * getActivationBackgroundColor returns text and not a colour int.
     */
    void setActivationBackgroundColor(String hex);
    String getActivationBackgroundColor();
    void setPageBackgroundColor(String hex);
    void setDim(float dim);
    float getDim();
    void setBounds(Rectangle bounds);
    Rectangle getBounds();
    void showBrowser();
    void closeBrowser();
    void clearBrowserView();
    void showCloseButton();
    void hideCloseButton();
    void setCloseButtonSize(Size size);
    void setCloseButtonImageFromUrl(String url);
    void setCloseButtonImageFromLocalStorage(String path);
}
