/*
 * Looks up resource ids by name in the app's own package and decodes a named drawable into a
 * Bitmap.
 */
package com.melravo.unity.notifications.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal object ContextExtensions {
    fun Context.getDrawableId(drawableName: String): Int =
        resources.getIdentifier(drawableName, "drawable", packageName)

    fun Context.getMipmapId(iconName: String): Int =
        resources.getIdentifier(iconName, "mipmap", packageName)

    private fun Context.getBitmap(resourceId: Int): Bitmap? {
        return BitmapFactory.decodeResource(resources, resourceId)
    }

    fun Context.getDrawableBitmap(drawableName: String): Bitmap? {
        val drawableId = getDrawableId(drawableName)

        // getIdentifier returns 0 for an unknown name, so decoding is skipped and the result is
        // null.
        return if (drawableId == 0) {
            null
        } else {
            getBitmap(drawableId)
        }
    }
}
