package com.melravo.unity.notifications.networking

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.melravo.unity.notifications.models.NotificationConfig
import com.melravo.unity.notifications.networking.VolleyRequestQueueExtensions.makeBitmapRequest
import com.melravo.unity.notifications.networking.VolleyRequestQueueExtensions.makeVolleyRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class VolleyNetworkService(
    context: Context,
    @Suppress("UNUSED_PARAMETER") notificationConfig: NotificationConfig
) : INetworkService {

    private val requestQueue = getRequestQueue(context)

    /**
     * Null when the image could not be loaded within retriesTimeout or the retry policy gave up.
     */
    override suspend fun loadBitmap(url: String, retriesTimeout: Long, retryPolicy: IRetryPolicy): Bitmap? =
        withTimeoutOrNull(retriesTimeout) {
            withRetries(retryPolicy) { requestQueue.makeBitmapRequest(url) }
        }

    override suspend fun post(url: String, jsonBody: String, retryPolicy: IRetryPolicy): Boolean =
        withRetries(retryPolicy) { requestQueue.makeVolleyRequest(Request.Method.POST, url, jsonBody) } != null

    /**
     * Repeats request while the policy asks for it after a failure (a server answer or an
     * exception), waiting the policy's delay between attempts; null once it gives up.
     */
    private suspend fun <T> withRetries(retryPolicy: IRetryPolicy, request: suspend () -> T): T? {
        var attempt = 0
        while (true) {
            try {
                return request()
            } catch (e: VolleyError) {
                val statusCode = e.networkResponse?.statusCode
                val retry = if (statusCode != null) {
                    retryPolicy.shouldRetryOnResponse(statusCode, attempt)
                } else {
                    retryPolicy.shouldRetryOnException(e, attempt)
                }
                if (!retry) {
                    Log.d("MelravoNotifications", "Request failed, no more retries: $e")
                    return null
                }
                delay(retryPolicy.getNextRetryDelayMs(attempt))
                attempt++
            }
        }
    }

    companion object {
        /**
         * One queue for the app: each queue starts its own dispatcher threads.
         */
        private var requestQueue: RequestQueue? = null

        @Synchronized
        private fun getRequestQueue(context: Context): RequestQueue =
            requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
    }
}
