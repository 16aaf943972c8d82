package com.melravo.unity.notifications

interface IPushNotificationListener {

    /**
     * deviceToken may be null, so read error when no token arrives.
     */
    fun onTokenReceived(deviceToken: String?, error: String)

    fun onMessageReceived(notification: String)

    fun onMessageOpened(notification: String)

    /**
     * [PermissionStatus]
     */
    fun onPermissionResponse(status: Int)
}
