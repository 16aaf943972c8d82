/*
 * Shared string constants: the preferences file and key names, the data payload key, and the log
 * tag.
 */
package com.melravo.unity.notifications.utils

internal object NotificationsConstants {
    const val ANALYTICS_URL_KEY = "AnalyticsUrl"
    internal const val NOTIFICATIONS_PREFERENCES = "NotificationsPreferences"
    internal const val DATA_PAYLOAD_KEY = "DataPayload"
    internal const val TAG = "MelravoNotifications"
}
