/*
 * Handles incoming push broadcasts. Intents whose extras BrazeUtils recognizes as Braze messages
 * go to BrazePushReceiver after a custom notification factory is installed; all others are
 * ignored.
 */
package com.melravo.unity.appboy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.braze.Braze
import com.braze.push.BrazePushReceiver
import com.melravo.unity.appboy.utils.BrazeUtils
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.utils.NotificationsData

class BrazeAdmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val extras = intent?.extras
        if (extras != null) {
            val brazeMessage = BrazeUtils.isBrazeMessage(extras)
            if (brazeMessage) {
                val notificationConfig = NotificationsData.getNotificationConfig(context)
                val pushNotificationPresenter = MelravoNotificationsPresentationManager.getPushNotificationPresenter(context, notificationConfig)
                // Set for every Braze message before handleReceivedIntent, so the factory built
                // from the current notification config is in place when the intent is processed.
                // It is a global setting and stays in effect afterward.
                Braze.customBrazeNotificationFactory =
                    MelravoBrazeNotificationFactory(pushNotificationPresenter)
                BrazePushReceiver.handleReceivedIntent(context, intent)
            } else {
                return
            }
        }
    }
}
