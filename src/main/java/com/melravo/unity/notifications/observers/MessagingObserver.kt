/*
 * Sends Firebase messaging events to the plugin. A new token goes to the wrapper. A received
 * message with a non-empty data map goes first to the wrapper and then to the presentation
 * manager, both given the same map. Callbacks for deleted messages, sent messages and send errors
 * do nothing.
 */
package com.melravo.unity.notifications.observers

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.melravo.unity.notifications.MelravoNotificationsUnityWrapper
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.plugincomposition.IMessagingObserver

public class MessagingObserver : IMessagingObserver {
    override fun onNewToken(context: Context, token: String) {
        MelravoNotificationsUnityWrapper.onNewToken(token)
    }

    override fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        // Messages that carry no data entries, such as ones with only a notification section,
        // reach neither the wrapper nor the presentation manager.
        if (remoteMessage.data.isEmpty()) {
            return
        }
        MelravoNotificationsUnityWrapper.onReceiveNotification(context, remoteMessage.data)
        MelravoNotificationsPresentationManager.onReceiveNotification(context, remoteMessage.data)
    }

    override fun onDeletedMessages(context: Context) {

    }

    override fun onMessageSent(context: Context, message: String) {

    }

    override fun onSendError(context: Context, message: String, error: Exception) {

    }
}
