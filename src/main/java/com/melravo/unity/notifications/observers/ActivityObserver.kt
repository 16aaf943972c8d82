/*
 * Connects the host activity's lifecycle to the notifications plugin. Creation and new intents
 * both go through onActivityIntent. That method looks for an extras bundle keyed by the package
 * name plus ".DataPayload" and reports its contents as an opened notification. onCreate also
 * requests notification permission when the config asks for it at startup and no request has been
 * made yet. Resume and pause pass foreground state to the presentation manager and the wrapper,
 * and permission results go to the wrapper.
 */
package com.melravo.unity.notifications.observers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.melravo.unity.notifications.MelravoNotificationsUnityWrapper
import com.melravo.unity.notifications.models.PermissionStatus
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.utils.Extensions
import com.melravo.unity.notifications.utils.NotificationsData
import com.melravo.unity.plugincomposition.IActivityObserver

public class ActivityObserver : IActivityObserver {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        onActivityIntent(activity)
        // The permission prompt happens only on the first launch after install, or until a request
        // has been recorded, because the status must still be NOT_REQUESTED.
        if (NotificationsData.getNotificationConfig(activity).requestPermissionOnAppStartup &&
            MelravoNotificationsUnityWrapper.getPermissionStatusInternal() == PermissionStatus.NOT_REQUESTED) {
            Log.d("MelravoNotifications", "Request notifications permission on startup")
            MelravoNotificationsUnityWrapper.requestPermission()
        }
    }

    override fun onStart(activity: Activity) {

    }

    override fun onResume(activity: Activity) {
        MelravoNotificationsPresentationManager.handleAppStateChanged(true)
        MelravoNotificationsUnityWrapper.handleAppStateChanged(true)
    }

    override fun onPause(activity: Activity) {
        MelravoNotificationsPresentationManager.handleAppStateChanged(false)
        MelravoNotificationsUnityWrapper.handleAppStateChanged(false)
    }

    override fun onStop(activity: Activity) {

    }

    override fun onRequestPermissionsResult(activity: Activity,
                                            requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        MelravoNotificationsUnityWrapper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        // onActivityIntent reads activity.intent rather than this parameter, so it must be
        // replaced first; otherwise the payload from the original launch intent would be handled
        // again.
        activity.intent = intent
        onActivityIntent(activity)
    }

    private fun onActivityIntent(activity: Activity) {
        val intent = activity.intent
        // For a package named com.example.game the key is "com.example.game.DataPayload".
        val extrasKey = activity.packageName + ".DataPayload"

        if (intent != null && intent.hasExtra(extrasKey)) {
            val dataPayload = getDataPayloadMap(intent.extras, extrasKey)
            if (dataPayload != null) {
                MelravoNotificationsUnityWrapper.onOpenNotification(dataPayload)
            }
        }
    }

    /**
     * Returns null when there are no extras, when the key holds no bundle, or when conversion
     * throws; the exception is logged and does not propagate into onCreate or onNewIntent.
     */
    private fun getDataPayloadMap(bundle: Bundle?, extrasKey: String): Map<String, String>? {
        if (bundle != null) {
            try {
                val payload = bundle.getBundle(extrasKey)
                if (payload != null) {
                    return with(Extensions) { payload.toMap() }
                }
            } catch (e: Exception) {
                Log.e("MelravoNotifications", "Can't parse data payload", e)
            }
        }
        return null
    }
}
