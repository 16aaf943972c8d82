/*
 * Deprecated legacy form of PushNotificationData that adds a collapsed image URL and an isRichPush
 * flag; only the two flags are non-null.
 */
package com.melravo.unity.notifications.presentation.base.models

@Deprecated(message = "Legacy push notification flow")
data class RichPushNotificationData(
    val title: String?,
    val body: String?,
    val summary: String?,
    val isSilent: Boolean,
    val iconUrl: String?,
    val collapsedImageUrl: String?,
    val expandedImageUrl: String?,
    val deepLinkUrl: String?,
    val isRichPush: Boolean
)
