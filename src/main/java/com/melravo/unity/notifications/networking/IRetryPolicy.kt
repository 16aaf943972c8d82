/*
 * Decides, per attempt, whether to retry after a response code or exception, and the delay before
 * retrying.
 */
package com.melravo.unity.notifications.networking

interface IRetryPolicy {

  fun shouldRetryOnResponse(responseCode: Int, attempt: Int): Boolean
  fun shouldRetryOnException(exception: Exception, attempt: Int): Boolean
  fun getNextRetryDelayMs(attempt: Int): Long
}
