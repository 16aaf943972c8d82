/*
 * Fans each Firebase messaging callback out to a list of IMessagingObserver objects that
 * getObjects returns for the messaging-observer metadata key prefix. The list is built once, in
 * the constructor. Each method passes the context and event data unchanged to every listed
 * observer through forEachCatch, in list order. The context given to a callback may differ from
 * the one used to load the list.
 */
package com.melravo.unity.plugincomposition

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.melravo.unity.plugincomposition.ManifestObjectsProvider.getObjects
import com.melravo.unity.plugincomposition.ObserversExtensions.forEachCatch

class CompositeMessagingObserver(context: Context) : IMessagingObserver {

    companion object {
        /**
         * Prefix passed to getObjects to pick out the metadata entries for messaging observers.
         */
        private const val MESSAGING_OBSERVER_META_DATA_KEY_PREFIX = "com.melravo.unity.plugincomposition.MESSAGING_OBSERVER"
    }

    /**
     * Loaded once per composite, so one list serves every callback of its service instance.
     */
    private var messagingObservers: List<IMessagingObserver> = getObjects(context, MESSAGING_OBSERVER_META_DATA_KEY_PREFIX)

    override fun onNewToken(context: Context, token: String) {
        messagingObservers.forEachCatch { it.onNewToken(context, token) }
    }

    override fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        messagingObservers.forEachCatch { it.onMessageReceived(context, remoteMessage) }
    }

    override fun onDeletedMessages(context: Context) {
        messagingObservers.forEachCatch { it.onDeletedMessages(context) }
    }

    override fun onMessageSent(context: Context, message: String) {
        messagingObservers.forEachCatch { it.onMessageSent(context, message) }
    }

    override fun onSendError(context: Context, message: String, error: Exception) {
        messagingObservers.forEachCatch { it.onSendError(context, message, error) }
    }

}
