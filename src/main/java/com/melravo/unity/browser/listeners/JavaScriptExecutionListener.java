package com.melravo.unity.browser.listeners;

/**
 * Implemented by Unity's scripts: the answer to BrowserDialog.executeJavaScript.
 */
public interface JavaScriptExecutionListener {
    void onExecuted();

    /**
     * @param error the JSON-encoded "JS Error: ..." string the script returned
     */
    void onError(String error);
}
