/*
 * Receives Firebase messaging callbacks and passes the Braze-related ones to the Braze SDK.
 * onNewToken registers the token with Braze only when an API key is configured and automatic
 * onNewToken registration is enabled. onMessageReceived ignores non-Braze data. For Braze data, it
 * builds a presenter from the stored notification config, installs a
 * MelravoBrazeNotificationFactory around it as Braze's global custom factory, and then hands the
 * message to Braze to display. The sent, send-error and deleted-messages callbacks do nothing.
 */
package com.melravo.unity.appboy

import android.content.Context
import com.braze.Braze
import com.braze.BrazeInternal
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.push.BrazeFirebaseMessagingService
import com.braze.support.BrazeLogger.Priority.V
import com.braze.support.BrazeLogger.brazelog
import com.google.firebase.messaging.RemoteMessage
import com.melravo.unity.appboy.utils.BrazeUtils
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.utils.NotificationsData
import com.melravo.unity.plugincomposition.IMessagingObserver

/**
 * Implementation of [IMessagingObserver] for integration with Braze SDK
 */
class BrazeMessagingObserver : IMessagingObserver {

    override fun onNewToken(context: Context, token: String) {
        // Pending runtime configuration is applied before the configuration provider is built, so
        // the API key and flag checks below read it.
        BrazeInternal.applyPendingRuntimeConfiguration(context)
        val brazeConfigurationProvider = BrazeConfigurationProvider(context)
        val configuredApiKey = Braze.getConfiguredApiKey(brazeConfigurationProvider)
        // A null or empty key ends the call early, so the token is only logged and never stored.
        if (configuredApiKey.isNullOrEmpty()) {
            brazelog(priority = V) {
                "No configured API key, not registering token in onNewToken. Token: $token"
            }
            return;
        }
        // Even with a key, registration can be switched off in configuration, and then the token
        // is dropped.
        if (!brazeConfigurationProvider.isFirebaseMessagingServiceOnNewTokenRegistrationEnabled) {
            brazelog(priority = V) {
                "Automatic FirebaseMessagingService.OnNewToken() registration disabled, not registering token: $token"
            }
            return;
        }
        brazelog(priority = V) {
            "Registering Firebase push token in onNewToken. Token: $token"
        }

        // Assigning the token to registeredPushToken is how it is handed to Braze.
        Braze.getInstance(context).registeredPushToken = token
    }

    override fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        // Data that BrazeUtils does not mark as Braze gets no handling here.
        if (!BrazeUtils.isBrazeMessage(remoteMessage.data)) {
            return
        }
        val notificationConfig = NotificationsData.getNotificationConfig(context)
        val pushNotificationPresenter =
            MelravoNotificationsPresentationManager.getPushNotificationPresenter(        // call factory every time
                context,
                notificationConfig
            )
        // The factory is a global static, so each Braze message replaces the previous one. It must
        // be set before handleBrazeRemoteMessage, because Braze builds the notification through
        // it.
        Braze.customBrazeNotificationFactory =
            MelravoBrazeNotificationFactory(
                pushNotificationPresenter
            )
        BrazeFirebaseMessagingService.handleBrazeRemoteMessage(
            context,
            remoteMessage
        )
    }

    override fun onMessageSent(context: Context, message: String) {
        // Do nothing
    }

    override fun onSendError(context: Context, message: String, error: Exception) {
        // Do nothing
    }

    override fun onDeletedMessages(context: Context) {
        // Do nothing
    }
}
