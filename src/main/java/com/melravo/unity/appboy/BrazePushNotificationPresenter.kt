package com.melravo.unity.appboy

import android.content.Context
import com.melravo.unity.appboy.utils.BrazeUtils
import com.melravo.unity.notifications.models.NotificationConfig
import com.melravo.unity.notifications.networking.INetworkService
import com.melravo.unity.notifications.presentation.base.PushNotificationPresenter

class BrazePushNotificationPresenter(
    notificationConfig: NotificationConfig,
    networkService: INetworkService
) : PushNotificationPresenter(notificationConfig, networkService) {

    override suspend fun showNotification(context: Context, data: Map<String, String>): Int {
        // Braze data gets -1 and is not shown here, because the observer renders it through
        // MelravoBrazeNotificationFactory. Other data goes to the base presenter.
        if (BrazeUtils.isBrazeMessage(data)) return -1
        else return super.showNotification(context, data)
    }
}
