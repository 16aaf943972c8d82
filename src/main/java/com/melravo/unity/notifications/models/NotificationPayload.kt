package com.melravo.unity.notifications.models

/**
 * A received or opened push as Unity gets it: the whole data map as JSON and its "ppt" type.
 */
data class NotificationPayload(val rawData: String, val rawDataType: String)
