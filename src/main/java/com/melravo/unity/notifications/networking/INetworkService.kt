/*
 * Declares suspending network calls that fetch a bitmap or post a JSON body, each retried under an
 * IRetryPolicy.
 */
package com.melravo.unity.notifications.networking

import android.graphics.Bitmap

interface INetworkService {

    suspend fun loadBitmap(
        url: String,
        retriesTimeout: Long,
        retryPolicy: IRetryPolicy
    ): Bitmap?

    suspend fun post(
        url: String,
        jsonBody: String,
        retryPolicy: IRetryPolicy
    ): Boolean
}
