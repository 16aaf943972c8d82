/*
 * Wraps Volley's listener-based requests as suspend functions. Each function builds a request,
 * adds it to the receiving RequestQueue and suspends. The success listener resumes the coroutine
 * with the result, and the error listener throws the Volley error at the call site. Cancelling the
 * caller cancels the queued request.
 */
package com.melravo.unity.notifications.networking

import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object VolleyRequestQueueExtensions {

    suspend fun RequestQueue.makeVolleyRequest(method: Int, url: String, jsonBody: String): VolleyResponse {
        return suspendCancellableCoroutine { continuation ->
            val jsonObjectRequest = VolleyRequest(method,
                url,
                jsonBody,
                { response ->
                    Log.d("MelravoNotifications", "Json request successful: $response")
                    continuation.resumeWith(kotlin.Result.success(response))
                },
                { error ->
                    Log.e("MelravoNotifications", "Error when make json request: $error")
                    continuation.resumeWithException(error)
                }
            )

            add(jsonObjectRequest)
            // Ties the request to the coroutine, so cancelling the caller also cancels the pending
            // Volley request rather than letting it run unobserved.
            continuation.invokeOnCancellation { jsonObjectRequest.cancel() }
        }
    }

    suspend fun RequestQueue.makeBitmapRequest(url: String): Bitmap {
        return suspendCancellableCoroutine { continuation ->
            val imageRequest = ImageRequest(url,
                { res ->
                    Log.d("MelravoNotifications", "Bitmap loaded successfully")
                    continuation.resume(res)
                },
                0,
                0,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888
            ) { error ->
                Log.d("MelravoNotifications", "Error when loading bitmap $error")
                // The VolleyError reaches the caller of makeBitmapRequest as an exception, so
                // callers need to catch it.
                continuation.resumeWithException(error)
            }
            add(imageRequest)
            continuation.invokeOnCancellation { imageRequest.cancel() }
        }
    }
}
