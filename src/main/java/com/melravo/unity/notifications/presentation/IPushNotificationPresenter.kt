/*
 * Contract for turning a push payload map into a shown notification, returning an Int.
 */
package com.melravo.unity.notifications.presentation

import android.content.Context

interface IPushNotificationPresenter {
    suspend fun showNotification(context: Context, data: Map<String,String>): Int
}
