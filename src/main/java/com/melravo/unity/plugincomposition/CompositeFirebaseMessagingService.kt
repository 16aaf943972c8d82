/*
 * Firebase messaging service that passes token, message, deletion and send callbacks to a
 * CompositeMessagingObserver. It builds that observer in onCreate and calls it with itself as the
 * context.
 */
package com.melravo.unity.plugincomposition

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class CompositeFirebaseMessagingService : FirebaseMessagingService() {

    private lateinit var messagingObserver: IMessagingObserver

    override fun onCreate() {
        // A service's onCreate runs before it gets any messaging callback, so the lateinit field
        // is set before the methods below read it.
        messagingObserver = CompositeMessagingObserver(this)
    }

    override fun onNewToken(token: String) {
        messagingObserver.onNewToken(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        messagingObserver.onMessageReceived(this, remoteMessage)
    }

    override fun onDeletedMessages() {
        messagingObserver.onDeletedMessages(this)
    }

    override fun onMessageSent(message: String) {
        messagingObserver.onMessageSent(this, message)
    }

    override fun onSendError(message: String, error: Exception) {
        messagingObserver.onSendError(this, message, error)
    }
}
