package com.melravo.unity.notifications.tokenProviders

/**
 * A push service's device token. Implementations named by meta-data need a public constructor
 * taking a Context.
 */
interface IPushTokenProvider {

    fun isAvailable(): Boolean

    suspend fun register(): String

    suspend fun unregister()
}
