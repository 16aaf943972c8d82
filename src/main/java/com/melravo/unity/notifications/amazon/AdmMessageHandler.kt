/*
 * Receives Amazon Device Messaging callbacks through the job-based handler base and forwards each
 * one to the shared AdmRegistrationHandler; only onMessage passes its Context on.
 */
package com.melravo.unity.notifications.amazon

import android.content.Context
import android.content.Intent

import com.amazon.device.messaging.ADMMessageHandlerJobBase

class AdmMessageHandler : ADMMessageHandlerJobBase() {

    /**
     * This is the singleton object itself, so all handler instances share one
     * registrationListener.
     */
    private val registrationHandler =  AdmRegistrationHandler
    override fun onMessage(context: Context, intent: Intent) {
        registrationHandler.onMessage(context, intent)
    }

    override fun onRegistrationError(context: Context, error: String) {
        registrationHandler.onRegistrationError(error)
    }

    override fun onRegistered(context: Context, token: String) {
        registrationHandler.onRegistered(token)
    }

    override fun onUnregistered(context: Context, unregistered: String) {
        registrationHandler.onUnregistered(unregistered)
    }
}
