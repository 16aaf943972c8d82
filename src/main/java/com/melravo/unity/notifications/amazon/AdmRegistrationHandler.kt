/*
 * Collects ADM callbacks from both message handler classes and logs each one. Registration results
 * go to an optional listener. A received message intent becomes a payload map, sent first to the
 * Unity wrapper and then to the presentation manager.
 */
package com.melravo.unity.notifications.amazon

import android.content.Context
import android.content.Intent
import android.util.Log

import com.melravo.unity.notifications.MelravoNotificationsUnityWrapper
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.utils.Extensions.toMap

object AdmRegistrationHandler {

    /**
     * This is set from outside; while it is null, registration results are only logged and then
     * dropped.
     */
    var registrationListener: IRegistrationListener? = null

    fun onRegistered(token: String) {
        Log.d("MelravoNotifications", "Registering for ADM messages with registrationId: $token")
        registrationListener?.onRegistered(token)
    }

    fun onRegistrationError(error: String) {
        Log.d("MelravoNotifications", "Error during ADM registration: $error")
        registrationListener?.onRegistrationError(error)
    }

    /**
     * Unregistration is only logged, because the listener interface has no method for it.
     */
    fun onUnregistered(unregistered: String) {
        Log.d("MelravoNotifications", "The device was un-registered from ADM: $unregistered")
    }

    fun onMessage(context: Context, intent: Intent) {
        Log.d("MelravoNotifications", "MelravoAdmReceiver handle receive intent")
        val extra = intent.extras
        // Without extras there is no payload, so neither receiver is called.
        if (extra == null) {
            Log.i("MelravoNotifications", "Intent extras is null can't handle receive intent")
            return
        }

        val payload = extra.toMap()
        MelravoNotificationsUnityWrapper.onReceiveNotification(context, payload)
        MelravoNotificationsPresentationManager.onReceiveNotification(context, payload)
    }
}
