/*
 * Instantiates the classes named by the app's manifest meta-data: every entry whose key starts
 * with the prefix supplies a class name, which is built through its public no-argument
 * constructor. Any lookup or construction failure prints a stack trace and skips that entry, so
 * callers get a possibly empty list instead of an exception.
 */
package com.melravo.unity.plugincomposition

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

object ManifestObjectsProvider {

    fun <T> getObjects(context: Context, metaDataKeyPrefix: String): List<T> {
        val applicationInfo: ApplicationInfo = getApplicationInfo(context) ?: return emptyList()

        val list = mutableListOf<T>()

        // Applications without any <meta-data> entries have no bundle at all
        val metaData = applicationInfo.metaData ?: return list

        for (key in metaData.keySet()) {
            if (key.startsWith(metaDataKeyPrefix)) {
                try {
                    // A value that is not a string comes back null here, and its entry is skipped.
                    val className = metaData.getString(key) ?: continue

                    // The cast in createObject is unchecked under erasure, so an object of the
                    // wrong type only fails where the caller uses it.
                    val instance = createObject<T>(className) ?: continue

                    list.add(instance)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return list
    }

    private fun getApplicationInfo(context: Context): ApplicationInfo? {
        return try {
            // API 33 replaced the int-flag overload with ApplicationInfoFlags, so older devices
            // need the deprecated form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    private fun <T> createObject(className: String): T? {
        return try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(className).getConstructor().newInstance() as T?
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
