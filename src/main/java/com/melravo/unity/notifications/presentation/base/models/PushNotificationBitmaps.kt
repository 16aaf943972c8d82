/*
 * Holds the nullable bitmaps for one push notification; collapsedImageBitmap is marked deprecated
 * as part of the legacy flow.
 */
package com.melravo.unity.notifications.presentation.base.models

import android.graphics.Bitmap

internal data class PushNotificationBitmaps(
    val iconBitmap: Bitmap?,
    @Deprecated(message = "Legacy push notification flow")
    val collapsedImageBitmap: Bitmap?,
    val expandedImageBitmap: Bitmap?
)
