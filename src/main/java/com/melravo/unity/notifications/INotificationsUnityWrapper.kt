/*
 * Declares notification operations: setting a listener and analytics URL, requesting and reading
 * permission, registering for remote notifications, and reading opened-notification and status
 * strings.
 */
package com.melravo.unity.notifications

interface INotificationsUnityWrapper {

    fun setListener(listener: IPushNotificationListener)

    fun setAnalyticsUrl(url: String)

    fun requestPermission()

    fun getPermissionStatus(): Int

    fun registerForRemoteNotifications()

    fun getLastOpenedNotification(): String?

    fun getNotificationsStatus(): String
}
