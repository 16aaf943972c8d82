/*
 * Keys of manifest meta-data entries, each formed from the shared package prefix followed by an
 * upper-case suffix.
 */
package com.melravo.unity.notifications.utils

internal object MetaKey {
    private const val Base = "com.melravo.unity.notifications."

    const val NotificationConfig = Base + "NOTIFICATION_CONFIG"
    const val NotificationPresenter = Base + "NOTIFICATION_PRESENTER"
    const val NotificationPushTokenProvider = Base + "NOTIFICATION_PUSH_PROVIDER"
}
