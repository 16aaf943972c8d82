/*
 * Reports a push payload (string map or Bundle) as a Braze message when its push_source entry is
 * absent or null, and flattens Bundles into string maps.
 */
package com.melravo.unity.appboy.utils

import android.os.Bundle

import org.json.JSONObject

object BrazeUtils {
    private const val PUSH_SOURCE_KEY = "push_source"

    fun isBrazeMessage(data: Map<String, String>): Boolean {
        return !data.containsKey(PUSH_SOURCE_KEY) || data[PUSH_SOURCE_KEY] == null
    }

    fun isBrazeMessage(data: Bundle): Boolean {
        return !data.containsKey(PUSH_SOURCE_KEY) || data.getString(PUSH_SOURCE_KEY) == null
    }

    fun Bundle.toMap(): Map<String, String> {
        // Keys with null values are dropped, and a nested Bundle is converted recursively and then
        // stored as a JSON object string.
        return keySet().mapNotNull { key ->
            this[key]?.let { value ->
                key to when (value) {
                    is Bundle -> JSONObject(value.toMap()).toString()
                    else -> value.toString()
                }
            }
        }.toMap()
    }
}
