/*
 * Sends each analytics event as a one-element JSON array through the network service, on an IO
 * coroutine, using the retry policy from the config. When no URL is set, or the post returns
 * false, the body goes to cacheEvent instead, which only logs it.
 */
package com.melravo.unity.notifications.analytics

import android.util.Log

import com.google.gson.Gson
import com.melravo.unity.notifications.models.NotificationConfig
import com.melravo.unity.notifications.networking.INetworkService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AnalyticsTracker(
    private val url: String?,
    private val notificationConfig: NotificationConfig,
    private val networkService: INetworkService
) {
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and the sends after it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun send(eventMap: Map<String, String>) {
        scope.launch {
            val bodyData = gson.toJson(listOf(eventMap))

            if (url.isNullOrEmpty()) {
                cacheEvent(bodyData)
                return@launch
            }

            when (networkService.post(url, bodyData, notificationConfig.analyticsRetryPolicy)) {
                true -> Unit
                false -> cacheEvent(bodyData)
            }
        }
    }

    private fun cacheEvent(bodyData: String) {
        Log.d("MelravoNotifications", "Cache event: $bodyData")
    }

}
