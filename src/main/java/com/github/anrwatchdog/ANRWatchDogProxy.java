/*
 * Callbacks a host supplies for ANR report text and timer notifications.
 */
package com.github.anrwatchdog;

public interface ANRWatchDogProxy {
    String GetAnrReport();
    String GetControllerTreeDump();
    void InvokeTimerCallback();
}
