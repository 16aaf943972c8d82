package com.melravo.unity.notifications

import android.util.Log

import com.amazon.device.messaging.ADMMessageReceiver
import com.melravo.unity.notifications.amazon.AdmMessageHandler
import com.melravo.unity.notifications.amazon.LegacyAdmMessageHandler

/**
 * ADM receiver that uses [LegacyAdmMessageHandler] by default and registers
 * [AdmMessageHandler] when the job-based ADM API is available.
 */
class MelravoAdmReceiver : ADMMessageReceiver(LegacyAdmMessageHandler::class.java) {

    /**
     * Runs on every receiver instance. The legacy handler from the constructor stays the fallback.
     */
    init {
        if (isLatestAvailable()) {
            Log.d("MelravoNotifications", "Register AdmMessageHandler")
            /**
             * Uses [registerJobServiceClass] with com.amazon.device.messaging.ADMMessageHandlerJobBase
             * to let ADM determine which class should be used for processing ADM messages.
             */
            registerJobServiceClass(AdmMessageHandler::class.java, MelravoAdmReceiver::class.java.hashCode())
        }
    }

    /**
     * Probes by name so the receiver still loads with ADM libraries that lack the job API.
     * Referencing that class directly would fail there.
     */
    private fun isLatestAvailable(): Boolean = try {
        Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase")
        true
    } catch (e: ClassNotFoundException) {
        // the legacy handler is used when the class is not found
        false
    }
}
