/*
 * Forwards Activity lifecycle callbacks from the plugin host to a BrazeUnityActivityWrapper
 * created in onCreate, so onCreate must be called before any other callback.
 */
package com.melravo.unity.appboy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.braze.unity.BrazeUnityActivityWrapper
import com.melravo.unity.plugincomposition.IActivityObserver

class BrazeActivityObserver : IActivityObserver {
    /**
     * Declared lateinit, so any callback that reaches it before onCreate throws
     * UninitializedPropertyAccessException, and each onCreate replaces it with a new wrapper.
     */
    private lateinit var unityActivityWrapper: BrazeUnityActivityWrapper

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        unityActivityWrapper = BrazeUnityActivityWrapper()
        unityActivityWrapper.onCreateCalled(activity)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results are not forwarded to the wrapper.
        return
    }

    override fun onStart(activity: Activity) {
        unityActivityWrapper.onStartCalled(activity)
    }

    override fun onResume(activity: Activity) {
        unityActivityWrapper.onResumeCalled(activity)
    }

    override fun onPause(activity: Activity) {
        unityActivityWrapper.onPauseCalled(activity)
    }

    override fun onStop(activity: Activity) {
        unityActivityWrapper.onStopCalled(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        // The wrapper takes the intent first and the activity second; the intent may be null.
        unityActivityWrapper.onNewIntentCalled(intent, activity)
    }
}
