package com.melravo.unity.notifications.models

/**
 * Channels and channel groups map their id to whether they may show notifications.
 */
data class NotificationsStatus(
    val areNotificationsEnabled: Boolean,
    val channelsState: Map<String, Boolean>,
    val channelGroupsState: Map<String, Boolean>
)
