/*
 * Builds Android notifications for Braze pushes on top of a Melravo presenter. createNotification
 * rejects extras that are not Braze. Otherwise populateNotificationBuilder asks the presenter for
 * a base builder, blocking on the IO dispatcher. It then copies the push data into Braze's extras
 * bundle and applies Braze's standard setters: ticker, show-when, content and delete intents,
 * sound, priority, style, actions, accent colour, visibility and public version. A null at any
 * step means no notification is built. Only the two Braze presenter types can supply a builder;
 * any other presenter yields null.
 */
package com.melravo.unity.appboy

import android.app.Notification
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.braze.IBrazeNotificationFactory
import com.braze.models.push.BrazeNotificationPayload
import com.braze.push.BrazeNotificationActionUtils
import com.braze.push.BrazeNotificationStyleFactory
import com.braze.push.BrazeNotificationUtils
import com.braze.support.BrazeLogger.Priority.I
import com.braze.support.BrazeLogger.Priority.V
import com.braze.support.BrazeLogger.brazelog
import com.braze.support.toBundle
import com.melravo.unity.appboy.utils.BrazeUtils
import com.melravo.unity.appboy.utils.BrazeUtils.toMap
import com.melravo.unity.notifications.presentation.IPushNotificationPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Creates notifications for Braze pushes,
 * using the notification builders of the Melravo Notifications SDK presenter
 */
class MelravoBrazeNotificationFactory(private val presenter: IPushNotificationPresenter) :
    IBrazeNotificationFactory {

    override fun createNotification(payload: BrazeNotificationPayload): Notification? {
        if (!BrazeUtils.isBrazeMessage(payload.notificationExtras)) {
            brazelog {
                "This notifications came not from Braze. Not creating notification by Braze"
            }
            return null
        }
        // A null builder from populateNotificationBuilder is logged, and null is returned instead
        // of a notification.
        return populateNotificationBuilder(payload)?.build()
            ?: run {
                brazelog(priority = I) {
                    "Notification could not be built. Returning null as created notification"
                }
                null
            }
    }

    private fun populateNotificationBuilder(payload: BrazeNotificationPayload): NotificationCompat.Builder? {
        brazelog(priority = V) { "Using BrazeNotificationPayload: $payload" }
        // Without a context, no builder or intents can be made, so the method returns null.
        val context = payload.context ?: run {
            brazelog { "BrazeNotificationPayload has null context. Not creating notification" }
            return null
        }
        // The configuration provider is only checked for presence; a missing one stops the build.
        payload.configurationProvider ?: run {
            brazelog { "BrazeNotificationPayload has null app configuration provider. Not creating notification" }
            return null
        }
        val notificationExtras = payload.notificationExtras
        // Bitmaps for a newly received story push are prefetched before the builder and style are
        // set up.
        BrazeNotificationUtils.prefetchBitmapsIfNewlyReceivedStoryPush(payload)
        val notificationData = notificationExtras.toMap()
        // runBlocking blocks the calling thread until the presenter's suspend builder call
        // finishes on IO. The ID -1 is passed through to the presenter.
        val notificationBuilder: NotificationCompat.Builder =
            runBlocking(Dispatchers.IO) {
                createNotificationBuilder(
                    context,
                    notificationData,
                    -1
                )
            } ?: run {
                brazelog { "NotificationBuilder is null. Not creating notification" }
                return null
            }
        // This must run before the content and delete intents are set from notificationExtras, so
        // those intents carry the copied data payload.
        putDataPayloadToNotificationsExtras(
            context,
            notificationExtras,
            notificationData
        )
        BrazeNotificationUtils.setTickerIfPresent(
            notificationBuilder,
            payload
        )
        BrazeNotificationUtils.setSetShowWhen(
            notificationBuilder,
            payload
        )
        BrazeNotificationUtils.setContentIntentIfPresent(
            context,
            notificationBuilder,
            notificationExtras
        )
        BrazeNotificationUtils.setDeleteIntent(
            context,
            notificationBuilder,
            notificationExtras
        )
        BrazeNotificationUtils.setSoundIfPresentAndSupported(
            notificationBuilder,
            payload
        )
        BrazeNotificationUtils.setPriorityIfPresentAndSupported(
            notificationBuilder,
            payload
        )
        // The style is applied after the basic fields are set on the builder.
        BrazeNotificationStyleFactory.setStyleIfSupported(
            notificationBuilder, payload
        )
        BrazeNotificationActionUtils.addNotificationActions(
            notificationBuilder,
            payload
        )
        BrazeNotificationUtils.setAccentColorIfPresentAndSupported(
            notificationBuilder,
            payload
        )
        BrazeNotificationUtils.setVisibilityIfPresentAndSupported(
            notificationBuilder,
            payload
        )
        BrazeNotificationUtils.setPublicVersionIfPresentAndSupported(
            notificationBuilder,
            payload
        )
        return notificationBuilder
    }

    private fun putDataPayloadToNotificationsExtras(
        context: Context,
        notificationExtras: Bundle,
        notificationData: Map<String, String>
    ) {
        // For a package named com.example, the key is "com.example.DataPayload", nested under the
        // "extra" bundle.
        val dataPayloadKey = context.packageName + ".DataPayload"
        // An existing "extra" bundle is reused so its entries are kept; a new one is created only
        // when it is absent.
        val brazePayloadBundle =
            notificationExtras.getBundle(BRAZE_PUSH_EXTRAS_KEY) ?: Bundle()
        brazePayloadBundle.putBundle(
            dataPayloadKey,
            notificationData.toBundle()
        )
        // The bundle is put back under the same key, which also covers the case where it was newly
        // created.
        notificationExtras.putBundle(BRAZE_PUSH_EXTRAS_KEY, brazePayloadBundle)
    }

    private suspend fun createNotificationBuilder(
        context: Context,
        data: Map<String, String>,
        notificationId: Int
    ): NotificationCompat.Builder? {
        // Each branch smart-casts the presenter to its Braze type to reach
        // createNotificationBuilder. Every other presenter type gets null, which stops the
        // notification build.
        return when (presenter) {
            is BrazePushNotificationPresenter ->
                presenter.createNotificationBuilder(
                    context,
                    data,
                    notificationId
                )
            is BrazeRichPushNotificationPresenter ->
                presenter.createNotificationBuilder(
                    context,
                    data,
                    notificationId
                )
            else -> null
        }
    }

    companion object {
        /**
         * This is the key of the nested bundle inside the notification extras where the data
         * payload is stored.
         */
        private const val BRAZE_PUSH_EXTRAS_KEY = "extra"
    }
}
