/*
 * Builds a flat map of strings describing one notification analytics event: the device model, OS
 * release, platform, app version, event name, current time, and the payload's raw data and its
 * type. The map has the shape that AnalyticsTracker.send accepts.
 */
package com.melravo.unity.notifications.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.melravo.unity.notifications.models.NotificationPayload

object AnalyticsEventMapper {
    fun toAnalyticsEvent(payload: NotificationPayload, eventName: String, context: Context): Map<String, String> {
        // client_timestamp holds epoch milliseconds as a decimal string and is read on each call,
        // so repeated calls give different maps.
        return mapOf(
            "device_model" to getDeviceModel(),
            "os_version" to Build.VERSION.RELEASE,
            "platform" to "Android",
            "app_version" to getAppVersion(context),
            "event_name" to eventName,
            "client_timestamp" to System.currentTimeMillis().toString(),
            "raw_data" to payload.rawData,
            "raw_data_type" to payload.rawDataType
        )
    }

    private fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Drops a leading manufacturer name, ignoring case, plus the spaces after it: MANUFACTURER
        // "Samsung" and MODEL "samsung SM-G991B" give "SM-G991B".
        return if (model.length > manufacturer.length && model.startsWith(manufacturer, true)) {
            model.substring(manufacturer.length).trimStart()
        } else {
            // A model that does not start with the manufacturer name, or is no longer than it, is
            // returned unchanged; for example, "Pixel 7" stays "Pixel 7".
            model
        }
    }

    private fun getAppVersion(context: Context): String {
        return try {
            val packageManager = context.packageManager

            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the flags are passed as a PackageInfoFlags object; below that, the
                // int overload is used.
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                packageManager.getPackageInfo(context.packageName, 0)
            }).versionName ?: ""
        } catch (e: Exception) {
            // Any lookup failure is printed and reported as an empty version string, the same
            // result as a null versionName.
            e.printStackTrace()
            ""
        }
    }

}
