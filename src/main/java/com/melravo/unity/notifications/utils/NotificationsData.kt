/*
 * Keeps the analytics URL in a private SharedPreferences file and loads the notification config
 * from manifest meta-data. getAnalyticsUrl returns null until setAnalyticsUrl has stored a value.
 * getNotificationConfig accepts either raw JSON or Base64-encoded JSON and parses it with Gson,
 * logging any failure and then rethrowing it to the caller.
 */
package com.melravo.unity.notifications.utils

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.melravo.unity.notifications.models.NotificationConfig

internal object NotificationsData {
    private val gson = Gson()

    fun getAnalyticsUrl(context: Context): String? {
        val sharedPref =
            context.getSharedPreferences(NotificationsConstants.NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPref.getString(NotificationsConstants.ANALYTICS_URL_KEY, null)
    }

    fun setAnalyticsUrl(context: Context, url: String) {
        val sharedPref = context.getSharedPreferences(
            NotificationsConstants.NOTIFICATIONS_PREFERENCES,
            Context.MODE_PRIVATE
        )
        val editor = sharedPref.edit()
        editor.putString(NotificationsConstants.ANALYTICS_URL_KEY, url)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get in the same process already sees the new URL.
        editor.apply()
    }

    @Throws
    fun getNotificationConfig(context: Context): NotificationConfig {
        // A missing entry throws here, before the try, so this case is not logged by the catch
        // below.
        val configBase64strOrJson = AndroidMeta.getString(context, MetaKey.NotificationConfig)
            ?: throw Exception("NotificationConfig should not be null")
        try {
            // Only a value whose first character is an opening brace counts as JSON; for example,
            // JSON with leading whitespace goes to Base64 decoding.
            val json: String = if (!configBase64strOrJson.startsWith("{")) {
                // config encoded
                val configBytes = Base64.decode(configBase64strOrJson, Base64.DEFAULT)
                // The decoded bytes become text in the platform default charset, which on Android
                // is UTF-8.
                String(configBytes)
            } else {
                // plain json
                configBase64strOrJson
            }
            Log.d(NotificationsConstants.TAG, "Get notification config from meta: $json")
            return gson.fromJson(json, NotificationConfig::class.java)
        } catch (e: Exception) {
            Log.e(NotificationsConstants.TAG, "Exception threw while parse NotificationConfig", e)
            throw e
        }
    }
}
