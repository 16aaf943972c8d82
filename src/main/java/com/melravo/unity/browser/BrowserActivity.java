/*
 * Host activity that the game starts in order to display the browser dialog, sharing it through
 * static fields. The game must call setBrowserProxyListener first and then startBrowserActivity.
 * onCreate builds a new BrowserDialog, publishes itself as Instance and tells the listener it has
 * started; from then on getBrowserDialog returns that dialog. The remaining lifecycle overrides
 * only log.
 */
package com.melravo.unity.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.melravo.unity.browser.listeners.BrowserProxyListener;
import com.unity3d.player.UnityPlayerActivity;

public class BrowserActivity extends Activity {
    private static final String TAG = "BrowserActivity";

    /**
     * Set in onCreate; BrowserDialog.closeBrowser finishes the activity through this field.
     */
    public static Activity Instance;
    /**
     * Replaced on each onCreate that passes the listener check, so it refers to the latest
     * activity's dialog; null before the first one.
     */
    private static BrowserDialog browserDialog;
    private static BrowserProxyListener browserProxyListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (browserProxyListener == null) {
            // Recreated by the system after the app's process was killed: no game is left to drive
            // this browser.
            finish();
            return;
        }
        // The dialog is created before the listener is notified, so it already exists when
        // activityStarted runs.
        browserDialog = new BrowserDialog(this);
        Instance = this;
        browserProxyListener.activityStarted();
        // Landscape only, in either direction, following the user's rotation preference.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "-------> onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "-------> onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "-------> onResume");
        Log.d(TAG, browserDialog == null ? "browserDialog is null" : "browserDialog is not null");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "-------> onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "-------> onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "-------> onRestart");
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "-------> onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "-------> onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    public static BrowserDialog getBrowserDialog() {
        return browserDialog;
    }

    public static void startBrowserActivity(UnityPlayerActivity unityActivity) {
        Intent intent = new Intent(unityActivity, BrowserActivity.class);
        // startActivity is posted to the UI thread, so this method can be called from a non-UI
        // thread.
        unityActivity.runOnUiThread(() -> unityActivity.startActivity(intent));
    }

    /**
     * Must be set before the activity starts; otherwise onCreate finishes the activity at once.
     */
    public static void setBrowserProxyListener(BrowserProxyListener browserProxyListener) {
        BrowserActivity.browserProxyListener = browserProxyListener;
    }
}
