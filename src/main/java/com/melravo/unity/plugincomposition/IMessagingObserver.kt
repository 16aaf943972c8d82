/*
 * Messaging callbacks that CompositeMessagingObserver passes to each listed observer, each with a
 * Context and the Firebase event data.
 */
package com.melravo.unity.plugincomposition

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

interface IMessagingObserver {

    fun onNewToken(context: Context, token: String)

    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage)

    fun onDeletedMessages(context: Context)

    fun onMessageSent(context: Context, message: String)

    fun onSendError(context: Context, message: String, error: Exception)

}
