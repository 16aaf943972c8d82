/*
 * Does the same forwarding as AdmMessageHandler, but on the older ADMMessageHandlerBase, whose
 * callbacks carry no Context; onMessage supplies the base class's applicationContext instead.
 */
package com.melravo.unity.notifications.amazon

import android.content.Intent

import com.amazon.device.messaging.ADMMessageHandlerBase

/**
 * className goes straight to the base constructor and defaults to null.
 */
class LegacyAdmMessageHandler(className: String? = null) : ADMMessageHandlerBase(className) {

    private val registrationHandler =  AdmRegistrationHandler
    override fun onMessage(intent: Intent) {
        registrationHandler.onMessage(applicationContext, intent)
    }

    override fun onRegistrationError(error: String) {
        registrationHandler.onRegistrationError(error)
    }

    override fun onRegistered(token: String) {
        registrationHandler.onRegistered(token)
    }

    override fun onUnregistered(unregistered: String) {
        registrationHandler.onUnregistered(unregistered)
    }
}
