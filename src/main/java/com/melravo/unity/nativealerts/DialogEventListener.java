/*
 * Callbacks from Alert: onClicked with Android's dialog button code, onCanceled on cancel.
 */
package com.melravo.unity.nativealerts;

public interface DialogEventListener {
    void onClicked(int which);
    void onCanceled();
}
