/*
 * Reads string values from the application's manifest meta-data. On API 33 and above it uses the
 * getApplicationInfo overload that takes an ApplicationInfoFlags object, and below that the
 * int-flag overload. Failures are printed and turn into defaultValue instead of propagating.
 */
package com.melravo.unity.notifications.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

internal object AndroidMeta {

    fun getString(context: Context, key: String, defaultValue: String? = null): String? {
        var result = defaultValue
        try {
            getApplicationInfo(context)?.metaData?.let {
                // A key that is missing or holds a non-string value gives defaultValue.
                result = it.getString(key, defaultValue) ?: defaultValue
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    private fun getApplicationInfo(context: Context): ApplicationInfo? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // Returning null here makes getString fall back to its default.
            null
        }
    }
}
