/*
 * Obtains an Amazon Device Messaging registration id to use as a push token, after checking that
 * the ADM class loads and that the device reports support. register returns an id that ADM already
 * holds. Otherwise it sets itself as AdmRegistrationHandler's listener, stores a continuation and
 * suspends until onRegistered or onRegistrationError resumes it. Both callbacks then clear the
 * continuation and the listener, so a later register can start again.
 */
package com.melravo.unity.notifications.tokenProviders

import android.content.Context
import android.util.Log
import com.amazon.device.messaging.ADM
import com.melravo.unity.notifications.amazon.AdmRegistrationHandler
import com.melravo.unity.notifications.amazon.IRegistrationListener
import com.melravo.unity.notifications.utils.NotificationsConstants
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class AmazonPushTokenProvider(val context: Context) : IPushTokenProvider, IRegistrationListener {

    private val registrationHandler = AdmRegistrationHandler
    /**
     * Non-null only while a registration is pending; register refuses to start a second one while
     * it is set.
     */
    private var registerContinuation: Continuation<String>? = null

    override fun isAvailable(): Boolean {
        return try {
            // The class is looked up by reflection, so the check also works when the ADM library
            // is absent at runtime; any Exception, such as ClassNotFoundException, gives false.
            Class.forName("com.amazon.device.messaging.ADM")
            true
        } catch (e: Exception) {
            Log.i(NotificationsConstants.TAG, "com.amazon.device.messaging.ADM")
            false
        }
    }

    override suspend fun register(): String {
        requireAvailability()
        val amazonDeviceMessaging = com.amazon.device.messaging.ADM(context)
        requireSupport(amazonDeviceMessaging)

        val amazonRegistrationId = amazonDeviceMessaging.registrationId
        // An id that already exists is returned without starting a registration and without
        // touching the continuation or the listener.
        if (amazonRegistrationId != null) {
            Log.v(NotificationsConstants.TAG, "Push token exist. Registration doesn't required")
            return amazonRegistrationId
        }

        // Reached only when no id exists yet; a second overlapping call throws
        // IllegalArgumentException instead of overwriting the pending continuation.
        require(registerContinuation == null) { "You can't call register twice" }

        // Suspends until the ADM registration callback resumes the continuation
        return suspendCoroutine { continuation ->
            registrationHandler.registrationListener = this
            // Stored before starting, so a callback that comes at once finds it.
            registerContinuation = continuation
            Log.v(NotificationsConstants.TAG, "Start registration")
            amazonDeviceMessaging.startRegister()
        }
    }

    override suspend fun unregister() {
        requireAvailability()
        val amazonDeviceMessaging = com.amazon.device.messaging.ADM(context)
        requireSupport(amazonDeviceMessaging)
        // Starts unregistration and returns without waiting for a callback; the listener and
        // continuation are left unchanged.
        amazonDeviceMessaging.startUnregister()
    }

    override fun onRegistered(token: String) {
        Log.v(NotificationsConstants.TAG, "On registered: $token")
        // With no pending register, the callback is only logged.
        registerContinuation?.resume(token)
        registerContinuation = null
        registrationHandler.registrationListener = null
    }

    override fun onRegistrationError(error: String) {
        Log.v(NotificationsConstants.TAG, "On registration error: $error")
        // The error text is wrapped in a plain Exception, which is thrown out of the suspended
        // register call.
        registerContinuation?.resumeWithException(Exception(error))
        registerContinuation = null
        registrationHandler.registrationListener = null
    }

    private fun requireAvailability() {
        // require throws IllegalArgumentException with this message when the class can't be
        // loaded.
        require(isAvailable()) { "Amazon device messaging is not available, can't find ADM class" }
    }

    private fun requireSupport(amazonDeviceMessaging: com.amazon.device.messaging.ADM) {
        // Also throws IllegalArgumentException, here for a device that reports no ADM support.
        require(amazonDeviceMessaging.isSupported) { "Amazon device messaging is not supported" }
    }
}
