package com.melravo.unity.notifications.networking

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import java.nio.charset.Charset

/**
 * Sends jsonBody as a JSON request body and answers the status code and the body as text.
 */
class VolleyRequest(
    method: Int,
    url: String,
    jsonBody: String,
    listener: Response.Listener<VolleyResponse>,
    errorListener: Response.ErrorListener
) : JsonRequest<VolleyResponse>(method, url, jsonBody, listener, errorListener) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<VolleyResponse> {
        val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8"))
        // No cache entry: a posted event is never answered from the cache.
        return Response.success(VolleyResponse(response.statusCode, String(response.data, charset)), null)
    }
}
