/*
 * Converts between Bundles and string maps, and serializes the notification models to JSON with
 * one shared Gson instance.
 */
package com.melravo.unity.notifications.utils

import android.os.Bundle
import com.google.gson.Gson
import com.melravo.unity.notifications.models.NotificationPayload
import com.melravo.unity.notifications.models.NotificationsStatus
import org.json.JSONObject

internal object Extensions {
    private val gson: Gson = Gson()

    fun Bundle.toMap(): Map<String, String> {
        val list = this.keySet().mapNotNull { key ->
            when (val value = this[key]) {
                null -> null
                is Bundle -> Pair(key, JSONObject(value.toMap()).toString())
                else -> Pair(key, value.toString())
            }
        }

        return list.toMap()
    }

    fun Map<String, String>.toBundle(): Bundle {
        val bundle = Bundle()
        for ((key, value) in this) {
            // Every value is stored as a String, so calling toMap on the result gives back an
            // equal map.
            bundle.putString(key, value)
        }
        return bundle
    }

    fun Map<String, String>.toNotificationPayload(): NotificationPayload {
        // The whole map is serialized as the payload JSON; the second argument is the map's ppt
        // entry, or unknown when that key is absent.
        return NotificationPayload(
            gson.toJson(this),
            this["ppt"] ?: "unknown"
        )
    }

    fun NotificationPayload.toJson(): String {
        return gson.toJson(this)
    }

    fun NotificationsStatus.toJson(): String {
        return gson.toJson(this)
    }
}
