/*
 * Supplies Firebase Cloud Messaging tokens, initializing FirebaseApp at construction when the
 * messaging class is on the classpath. register fetches the token and unregister deletes it, each
 * through a Play Services Task. The private await extension turns each Task into a suspending call
 * that resumes with the result, throws the task's exception, or cancels.
 */
package com.melravo.unity.notifications.tokenProviders

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.melravo.unity.notifications.utils.NotificationsConstants
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FirebasePushTokenProvider(context: Context) : IPushTokenProvider {

    init {
        // When the class is missing, initialization is skipped so construction doesn't fail;
        // register and unregister do no availability check of their own.
        if (isAvailable()) {
            FirebaseApp.initializeApp(context)
            // Fetches the default app after initialization; the returned instance is not used.
            FirebaseApp.getInstance()
        }
    }

    override fun isAvailable(): Boolean =
        try {
            Class.forName("com.google.firebase.messaging.FirebaseMessaging")
            true
        } catch (e: Exception) {
            Log.i(NotificationsConstants.TAG, "com.google.firebase.messaging.FirebaseMessaging not found")
            false
        }


    override suspend fun register(): String =
        FirebaseMessaging.getInstance().token.await()

    override suspend fun unregister() {
        FirebaseMessaging.getInstance().deleteToken().await()
    }

    // Bridges a Play Services Task into a suspending call
    private suspend fun <T> Task<T>.await(): T {
        return suspendCancellableCoroutine { continuation ->
            addOnSuccessListener {
                continuation.resume(it)
            }

            addOnFailureListener {
                continuation.resumeWithException(it)
            }
            addOnCanceledListener {
                // A canceled task cancels the coroutine, so the caller gets a
                // CancellationException instead of a result.
                continuation.cancel()
            }
        }
    }
}
