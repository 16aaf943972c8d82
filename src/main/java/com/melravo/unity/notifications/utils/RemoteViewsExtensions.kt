/*
 * Sets the text or image of a RemoteViews child and makes it visible, or marks it GONE when there
 * is nothing to show.
 */
package com.melravo.unity.notifications.utils

import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews

internal object RemoteViewsExtensions {
    fun RemoteViews.setTextOrHide(viewId: Int, text: String?) {
        // Both null and empty text hide the view; each branch sets visibility explicitly, so a
        // view hidden by an earlier call is shown again.
        if (text.isNullOrEmpty()) {
            setViewVisibility(viewId, View.GONE)
        } else {
            setViewVisibility(viewId, View.VISIBLE)
            setTextViewText(viewId, text)
        }
    }

    fun RemoteViews.setImageOrHide(viewId: Int, imageRes: Int) {
        // 0 is the id that getIdentifier returns for an unknown name, so a lookup from
        // ContextExtensions can be passed in directly.
        if (imageRes != 0) {
            setViewVisibility(viewId, View.VISIBLE)
            setImageViewResource(viewId, imageRes)
        } else {
            setViewVisibility(viewId, View.GONE)
        }
    }

    fun RemoteViews.setImageViewBitmapOrHide(viewId: Int, bitmap: Bitmap?) {
        // A null bitmap, such as getDrawableBitmap returns for an unknown name, hides the view.
        if (bitmap != null) {
            setViewVisibility(viewId, View.VISIBLE)
            setImageViewBitmap(viewId, bitmap)
        } else {
            setViewVisibility(viewId, View.GONE)
        }
    }
}
