/*
 * Carries one push notification's nullable text, icon and image URLs and deep link, plus a
 * non-null silent flag.
 */
package com.melravo.unity.notifications.presentation.base.models

internal data class PushNotificationData(
    val title: String?,
    val body: String?,
    val summary: String?,
    val isSilent: Boolean,
    val iconUrl: String?,
    val expandedImageUrl: String?,
    val deepLinkUrl: String?
)
