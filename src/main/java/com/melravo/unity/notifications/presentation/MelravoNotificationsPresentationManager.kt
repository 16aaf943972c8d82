/*
 * Receives push payload maps, decides whether to show them, and hands them to a presenter. Each
 * payload is processed in a coroutine on the IO dispatcher. That coroutine loads the config,
 * applies the foreground and source filter, ensures the channel exists, then posts through a
 * presenter. The only shared state is the foreground flag: handleAppStateChanged writes it and the
 * filter reads it. The SupervisorJob keeps one failed coroutine from cancelling the scope, so
 * later payloads are still processed.
 */
package com.melravo.unity.notifications.presentation

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.melravo.unity.notifications.models.NotificationConfig
import com.melravo.unity.notifications.networking.INetworkService
import com.melravo.unity.notifications.networking.VolleyNetworkService
import com.melravo.unity.notifications.presentation.base.PushNotificationPresenter
import com.melravo.unity.notifications.utils.AndroidMeta
import com.melravo.unity.notifications.utils.NotificationsData
import com.melravo.unity.notifications.utils.ObjectCreator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MelravoNotificationsPresentationManager {

    /**
     * This scope is never cancelled; it lives as long as this object.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Starts as false, so until handleAppStateChanged is called every payload passes the
     * foreground part of the filter.
     */
    private var isForeground = false

    internal fun handleAppStateChanged(isForeground: Boolean) {
        this.isForeground = isForeground
    }

    /**
     * Returns at once; the config lookup, filtering and posting all happen later on an IO thread.
     */
    internal fun onReceiveNotification(context: Context, notification: Map<String, String>) {
        scope.launch {
            val notificationConfig = NotificationsData.getNotificationConfig(context)
            // Besides the foreground rule, the payload must contain a "push_source" key unless the
            // config allows third-party providers. For example, a backgrounded app receiving a map
            // without "push_source" with that option off shows nothing.
            if (!needShowNotification(notification, notificationConfig)) {
                return@launch
            }

            // On Android 8+ a notification needs an existing channel, so the channel is created
            // before posting.
            createNotificationChannel(context, notificationConfig)
            createNotification(notification, context, notificationConfig)
        }
    }

    // region: notification creation
    /** Creates the notification channel if necessary. */
    internal fun createNotificationChannel(context: Context, notificationConfig: NotificationConfig) {
        // Notification channels are available for Android 8+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // An existing channel id returns early, so changing the configured name or description
        // does not update a channel that was already created.
        if (notificationManagerCompat.getNotificationChannelCompat(notificationConfig.getChannelId()) != null) {
            // Channel was already created
            return
        }

        // The importance is fixed to high rather than taken from the config.
        val channel = NotificationChannelCompat.Builder(notificationConfig.getChannelId(), NotificationManagerCompat.IMPORTANCE_HIGH).apply {
            setName(notificationConfig.getChannelName())
            setDescription(notificationConfig.getChannelDescription())
        }.build()
        notificationManagerCompat.createNotificationChannel(channel)
    }

    /** Returns true if the notification should be presented. */
    private fun needShowNotification(notification: Map<String, String>, notificationConfig: NotificationConfig): Boolean {
        // there is 2 cases when the notification should be presented.
        // 1. App is not in the foreground.
        // 2. App is in the foreground and developer wants to present notification anyway (Depends on developer's config).
        return (!isForeground || notificationConfig.getShowNotificationsInForeground()) &&
                (notification["push_source"] != null || notificationConfig.getShowNotificationsForThirdPartyProviders())
    }

    private suspend fun createNotification(data: Map<String,String>, context: Context, notificationConfig: NotificationConfig) {
        // The Int returned by the presenter is discarded.
        getPushNotificationPresenter(context, notificationConfig).showNotification(context, data)
    }

    /**
     * Each call builds a new VolleyNetworkService and presenter; nothing is cached between
     * notifications.
     */
    fun getPushNotificationPresenter(context: Context, notificationConfig: NotificationConfig): IPushNotificationPresenter {
        val networkService = VolleyNetworkService(context, notificationConfig)
        // The default presenter is used when no custom presenter is obtained.
        return getCustomPushNotificationPresenter(context, notificationConfig, networkService) ?:
                PushNotificationPresenter(notificationConfig, networkService)
    }

    private fun getCustomPushNotificationPresenter(context: Context, notificationConfig: NotificationConfig, networkService: INetworkService): IPushNotificationPresenter? {
        // The manifest metadata value is taken as a class name. ObjectCreator receives the two
        // parameter types and the matching arguments in the same order.
        return AndroidMeta.getString(context, "com.melravo.unity.notifications.NOTIFICATION_PRESENTER")?.let { className ->
            ObjectCreator.createByClassName(className,
                arrayOf(NotificationConfig::class.java, INetworkService::class.java),
                arrayOf(notificationConfig, networkService)
            ) as IPushNotificationPresenter?
        }
    }
}
