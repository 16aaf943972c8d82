package com.melravo.unity.notifications

interface IPushNotificationListener {

    /**
     * token may be null, so read error when no token arrives.
     */
    fun onTokenReceived(token: String?, error: String)

    fun onMessageReceived(notification: String)

    fun onMessageOpened(notification: String)

    /**
     * [PermissionStatus]
     */
    fun onPermissionResponse(status: Int)
}
