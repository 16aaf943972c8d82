/*
 * Builds notifications for the legacy rich push format. The raw data map is first mapped to rich
 * data. If the push is not rich, the parent presenter handles it entirely. Otherwise both image
 * bitmaps are loaded at once, collapsed and expanded RemoteViews are built from them and from the
 * config's default resource names, and the parent's populateNotificationBuilder fills in the rest
 * of the builder.
 */
package com.melravo.unity.notifications.presentation.base

import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.melravo.unity.notifications.R
import com.melravo.unity.notifications.models.NotificationConfig
import com.melravo.unity.notifications.networking.INetworkService
import com.melravo.unity.notifications.presentation.base.models.PushNotificationBitmaps
import com.melravo.unity.notifications.presentation.base.models.RichPushNotificationData
import com.melravo.unity.notifications.utils.ContextExtensions.getDrawableBitmap
import com.melravo.unity.notifications.utils.ContextExtensions.getDrawableId
import com.melravo.unity.notifications.utils.RemoteViewsExtensions.setImageOrHide
import com.melravo.unity.notifications.utils.RemoteViewsExtensions.setImageViewBitmapOrHide
import com.melravo.unity.notifications.utils.RemoteViewsExtensions.setTextOrHide
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

/**
 * Legacy rich push: a push with a collapsed or expanded image URL gets the custom collapsed and
 * expanded views; any other push is built as by [PushNotificationPresenter].
 */
@Deprecated(message = "Legacy push notification flow")
open class RichPushNotificationPresenter(private val config: NotificationConfig, networkService: INetworkService) :
    PushNotificationPresenter(config, networkService) {

    override suspend fun createNotificationBuilder(context: Context, data: Map<String, String>, notificationId: Int): NotificationCompat.Builder? {
        val richData = with(PushNotificationDataMapper) { data.toRichPushNotificationData() }
        // The parent's result is returned unchanged, including a null builder, so pushes that are
        // not rich follow the parent's flow exactly.
        if (!richData.isRichPush) {
            return super.createNotificationBuilder(context, data, notificationId)
        }
        // The bitmaps are loaded before the builder is made, so this call suspends until both
        // loads have finished.
        val bitmaps = loadBitmaps(richData)
        val builder = NotificationCompat.Builder(context, config.channelId)
            .setCustomContentView(getCollapsedView(context, richData, bitmaps))
            .setCustomBigContentView(getExpandedView(context, bitmaps))
        // Title, text, icons and tap intent as for any push; the custom views are shown instead of
        // the style's.
        return populateNotificationBuilder(builder, context, data, notificationId)
    }

    private fun getCollapsedView(context: Context, data: RichPushNotificationData, bitmaps: PushNotificationBitmaps): RemoteViews {
        // Each call creates new RemoteViews from the app's own package name and layout id, which
        // is how the notification system finds the layout to inflate.
        val views = RemoteViews(context.packageName, R.layout.push_collapsed)
        views.setImageViewBitmapOrHide(R.id.collapsed_image, bitmaps.collapsedImageBitmap)
        // The collapsed icon comes from the config's default icon name and not from the push data,
        // so every rich push shows the same collapsed icon.
        views.setImageOrHide(R.id.collapsed_icon, context.getDrawableId(config.defaultCollapsedIconName))
        views.setTextOrHide(R.id.collapsed_title, data.title)
        views.setTextOrHide(R.id.collapsed_text, data.body)
        return views
    }

    private fun getExpandedView(context: Context, bitmaps: PushNotificationBitmaps): RemoteViews {
        // The expanded view sets only the image; the rich data's title and body appear only in the
        // collapsed view.
        val views = RemoteViews(context.packageName, R.layout.push_expanded)
        // As in the default style, the default background stands in for an image that failed to load.
        views.setImageViewBitmapOrHide(
            R.id.expanded_image,
            bitmaps.expandedImageBitmap ?: context.getDrawableBitmap(config.defaultExpandedBackgroundName)
        )
        return views
    }

    /**
     * The two loads run in a supervisorScope and awaitAll waits for both. awaitAll returns results
     * in list order, and the destructuring below depends on that order.
     */
    private suspend fun loadBitmaps(data: RichPushNotificationData): PushNotificationBitmaps = supervisorScope {
        // The first result is the collapsed image and the second the expanded one. A null or empty
        // URL gives null without any request. For example, a push with only expandedImageUrl set
        // yields (null, bitmap).
        val (collapsedImageBitmap, expandedImageBitmap) = listOf(data.collapsedImageUrl, data.expandedImageUrl)
            .map { url -> async { if (url.isNullOrEmpty()) null else loadBitmap(url) } }
            .awaitAll()
        // The first constructor value is passed as null, since only the collapsed and expanded
        // images are loaded for a rich push.
        PushNotificationBitmaps(null, collapsedImageBitmap, expandedImageBitmap)
    }
}
