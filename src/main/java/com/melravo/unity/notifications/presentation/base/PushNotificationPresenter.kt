/*
 * Builds and posts an Android notification from a string-keyed push payload. showNotification
 * picks an ID and asks createNotificationBuilder for a builder on config.channelId.
 * populateNotificationBuilder then maps the payload, rejects it when title and body are both
 * empty, downloads the icon and expanded image concurrently, and fills icons, style, text and a
 * tap PendingIntent before the manager posts the result. Subclasses can override
 * createNotificationBuilder to supply their own builder and still reuse
 * populateNotificationBuilder.
 */
package com.melravo.unity.notifications.presentation.base

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melravo.unity.notifications.models.NotificationConfig
import com.melravo.unity.notifications.networking.INetworkService
import com.melravo.unity.notifications.presentation.IPushNotificationPresenter
import com.melravo.unity.notifications.presentation.base.models.PushNotificationBitmaps
import com.melravo.unity.notifications.presentation.base.models.PushNotificationData
import com.melravo.unity.notifications.utils.ContextExtensions.getDrawableBitmap
import com.melravo.unity.notifications.utils.ContextExtensions.getDrawableId
import com.melravo.unity.notifications.utils.ContextExtensions.getMipmapId
import com.melravo.unity.notifications.utils.Extensions.toBundle
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

/**
 * The Default push [Notification] implementation specified for the given [Context]. Specifies notification channel
 * ID, small/big images, style, tap action, tint color, etc.
 */
open class PushNotificationPresenter(private val config: NotificationConfig, private val networkService: INetworkService) :
    IPushNotificationPresenter {
    override suspend fun showNotification(
        context: Context, data: Map<String, String>
    ): Int {
        // Wall-clock milliseconds truncated to the low 32 bits, so the ID may be negative, and two
        // payloads in the same millisecond share an ID, so the second replaces the first.
        val notificationId = System.currentTimeMillis().toInt()
        // A null builder means the payload was rejected, so nothing is posted and -1 is
        // returned.
        val notificationBuilder = createNotificationBuilder(context, data, notificationId) ?: return -1
        val notification = notificationBuilder.build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification)
        return notificationId
    }

    /**
     * Open hook: an override may return null to suppress the notification, which then follows the
     * -1 path in showNotification.
     */
    open suspend fun createNotificationBuilder(context: Context, data: Map<String, String>, notificationId: Int): NotificationCompat.Builder? {
        val builder = NotificationCompat.Builder(context, config.channelId)
        return populateNotificationBuilder(builder, context, data, notificationId)
    }

    protected suspend fun populateNotificationBuilder(
        builder: NotificationCompat.Builder?,
        context: Context,
        data: Map<String, String>,
        notificationId: Int
    ): NotificationCompat.Builder? {
        // Lets an overriding createNotificationBuilder pass a null builder straight through
        // instead of checking it itself.
        if (builder == null) {
            return null
        }
        val pushNotificationData = with(PushNotificationDataMapper) { data.toPushNotificationData() }
        if (!isValid(pushNotificationData)) {
            return null
        }
        // Suspends until both image downloads finish, so posting waits on the network.
        val bitmaps = loadBitmaps(pushNotificationData)
        builder.setSilent(pushNotificationData.isSilent)
        builder.setLargeIcon(getLargeIcon(context, pushNotificationData, bitmaps))
        builder.setStyle(getExpandedStyle(context, pushNotificationData, bitmaps))
        builder.setContentTitle(pushNotificationData.title)
        builder.setContentText(pushNotificationData.body)
        builder.setSubText(pushNotificationData.summary)
        builder.setSmallIcon(getStatusBarIconId(context))
        // The raw payload map is passed rather than the mapped data, so every key reaches the
        // launched activity.
        builder.setContentIntent(getContentIntent(context, pushNotificationData, data, notificationId))
        builder.setColor(config.defaultStatusBarIconTint)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        // Tapping the notification dismisses it.
        builder.setAutoCancel(true)
        return builder
    }

    private fun getExpandedStyle(
        context: Context,
        data: PushNotificationData,
        bitmaps: PushNotificationBitmaps
    ): NotificationCompat.Style {
        // BigPictureStyle is used only when the payload names an expanded image and either the
        // download or the default drawable produced a bitmap. Otherwise the body is shown as big
        // text.
        return if (data.expandedImageUrl != null) {
            val expandedImageBitmap = bitmaps.expandedImageBitmap ?: context.getDrawableBitmap(config.defaultExpandedBackgroundName)
            if (expandedImageBitmap != null)
                // The cast picks the Bitmap overload of bigLargeIcon, which hides the large icon
                // while the picture is expanded.
                NotificationCompat.BigPictureStyle().bigPicture(expandedImageBitmap).bigLargeIcon(null as Bitmap?)
            else
                NotificationCompat.BigTextStyle().bigText(data.body)
        } else
            NotificationCompat.BigTextStyle().bigText(data.body)
    }

    private fun getLargeIcon(
        context: Context,
        data: PushNotificationData,
        bitmaps: PushNotificationBitmaps
    ): Bitmap? {
        // The downloaded icon wins over the default drawable. With no iconUrl there is no large
        // icon, even if a default drawable exists.
        return if (data.iconUrl != null)
            bitmaps.iconBitmap ?: context.getDrawableBitmap(config.defaultCollapsedIconName)
        else
            null
    }

    private fun getStatusBarIconId(context: Context): Int {
        val configId = context.getDrawableId(config.defaultStatusBarIconName)
        // A result of 0 is taken to mean the configured drawable is missing, so the mipmap named
        // "app_icon" is used instead.
        return if (configId != 0) configId else context.getMipmapId("app_icon")
    }

    private fun getContentIntent(
        context: Context,
        data: PushNotificationData,
        dataBundle: Map<String, String>,
        notificationId: Int
    ): PendingIntent {
        val packageName = context.packageName
        // A null or blank deep link opens the app's launch activity. If the package has none, the
        // exception propagates out of showNotification.
        val intent = if (data.deepLinkUrl.isNullOrBlank())
            context.packageManager.getLaunchIntentForPackage(packageName) ?: throw Exception("Launch intent for package $packageName not found")
        else
            Intent(Intent.ACTION_VIEW, Uri.parse(data.deepLinkUrl))

        // The extra's key is prefixed with the package name, e.g. "com.example.DataPayload".
        intent.putExtra("$packageName.DataPayload", dataBundle.toBundle())

        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        // The notification's ID as request code keeps each notification's extras in its own
        // PendingIntent: with FLAG_UPDATE_CURRENT, a shared one would take the newest extras.
        return PendingIntent.getActivity(context, notificationId, intent, flags)
    }

    private suspend fun loadBitmaps(
        data: PushNotificationData
    ): PushNotificationBitmaps = supervisorScope {
        // The list order fixes the destructuring: the first result is the icon, the second the
        // expanded image. A null or empty URL yields null without a network call.
        val (iconBitmap, expandedImageBitmap) = listOf(data.iconUrl, data.expandedImageUrl)
            .map { url -> async { if (url.isNullOrEmpty()) null else loadBitmap(url) } }
            .awaitAll()
        // The second slot is always left null here.
        PushNotificationBitmaps(
            iconBitmap,
            null,
            expandedImageBitmap
        )
    }

    /**
     * Delegates with the timeout and retry policy from config. It is public, so subclasses can
     * fetch further images the same way.
     */
    suspend fun loadBitmap(url: String): Bitmap? {
        return networkService.loadBitmap(url, config.imageLoadingRetriesTimeoutMs, config.imageLoadingRetryPolicy)
    }

    private fun isValid(data: PushNotificationData): Boolean {
        // Either a title or a body alone is enough to pass. Only when both are null or empty is
        // the payload rejected.
        return if (data.title.isNullOrEmpty() && data.body.isNullOrEmpty()) {
            Log.w("MelravoNotifications", "Push payload title and text are empty or null. Default title and text are " +
                    "also null or empty. Push notification won't be shown.")
            false
        } else {
            true
        }
    }
}
