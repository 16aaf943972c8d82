package com.melravo.unity.appboy

import android.content.Context
import com.melravo.unity.appboy.utils.BrazeUtils
import com.melravo.unity.notifications.models.NotificationConfig
import com.melravo.unity.notifications.networking.INetworkService
import com.melravo.unity.notifications.presentation.base.RichPushNotificationPresenter

@Deprecated(message = "Use this presenter only if you use old version of notifications with rich pushes")
class BrazeRichPushNotificationPresenter(
    notificationConfig: NotificationConfig,
    networkService: INetworkService
) : RichPushNotificationPresenter(notificationConfig, networkService) {

    /**
     * Braze data returns -1 without display, because MelravoBrazeNotificationFactory builds those
     * notifications through createNotificationBuilder. All other data is shown by the rich base
     * presenter.
     */
    override suspend fun showNotification(context: Context, data: Map<String, String>): Int {
        if (BrazeUtils.isBrazeMessage(data)) return -1
        else return super.showNotification(context, data)
    }
}
