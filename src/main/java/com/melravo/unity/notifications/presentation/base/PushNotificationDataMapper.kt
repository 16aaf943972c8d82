/*
 * Maps the flat string payload of a push message into presenter data models. Short keys are read
 * directly and trimmed, while image URLs come from a JSON object stored under "extra". The
 * deprecated rich mapper also reads a second image and computes whether any image is present.
 */
package com.melravo.unity.notifications.presentation.base

import com.melravo.unity.notifications.presentation.base.models.PushNotificationData
import com.melravo.unity.notifications.presentation.base.models.RichPushNotificationData
import org.json.JSONException
import org.json.JSONObject

object PushNotificationDataMapper {

    internal fun Map<String, String>.toPushNotificationData(): PushNotificationData {
        // A missing, malformed or keyless "extra" gives null here.
        val firstImageUrl = getExtraString(this["extra"], "appboy_image_url")
        return PushNotificationData(
            this["t"]?.trim(),
            this["a"]?.trim(),
            this["s"]?.trim(),
            this["sd"]?.trim().isNullOrEmpty(),
            this["ab_li"]?.trim(),
            firstImageUrl?.trim(),
            this["uri"]?.trim()
        )
    }

    @Deprecated("Legacy push notification flow")
    fun Map<String, String>.toRichPushNotificationData(): RichPushNotificationData {
        // Both URLs come from the same "extra" JSON, which is parsed once per key.
        val firstImageUrl = getExtraString(this["extra"], "appboy_image_url")
        val secondImageUrl = getExtraString(this["extra"], "ab_sbg")
        // The last argument is true when either URL string is non-empty; the "sd" field is true
        // when "sd" is absent or blank.
        return RichPushNotificationData(
            this["t"]?.trim(),
            this["a"]?.trim(),
            this["s"]?.trim(),
            this["sd"]?.trim().isNullOrEmpty(),
            this["ab_li"]?.trim(),
            secondImageUrl?.trim(),
            firstImageUrl?.trim(),
            this["uri"]?.trim(),
            secondImageUrl.isNullOrEmpty().not() || firstImageUrl.isNullOrEmpty().not()
        )
    }

    private fun getExtraString(extraDataJson: String?, key: String): String? {
        if (extraDataJson == null) {
            return null
        }
        try {
            val extraData = JSONObject(extraDataJson)
            return if (extraData.has(key)) {
                // org.json getString converts non-string values, so {"ab_sbg": 5} yields "5".
                extraData.getString(key)
            } else {
                null
            }
        } catch (e: JSONException) {
            // Malformed JSON is logged and treated as a missing key.
            e.printStackTrace()
        }
        return null
    }
}
