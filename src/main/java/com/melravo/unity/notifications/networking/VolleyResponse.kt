/*
 * Holds an HTTP status code paired with the response body text.
 */
package com.melravo.unity.notifications.networking

data class VolleyResponse(val statusCode: Int, val data: String)
