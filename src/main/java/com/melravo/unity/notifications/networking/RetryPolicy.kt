package com.melravo.unity.notifications.networking

import kotlin.math.min
import kotlin.random.Random

class RetryPolicy(
    private val minDelayMs: Long,
    private val maxDelayMs: Long,
    private val requestTimeoutMs: Long,
    private val retriesTimeoutMs: Long,
) : IRetryPolicy {

  private val startTimeMs = System.currentTimeMillis()

  // Next retry delay is cached in case retry policy will be queried for it more than one time
  private var cachedIteration: Int? = null
  private var cachedDelayMs: Long? = null

  override fun shouldRetryOnResponse(responseCode: Int, attempt: Int): Boolean {
    return (responseCode in 500..599) && !isTimeLimitReached(getNextRetryDelayMs(attempt))
  }

  override fun shouldRetryOnException(exception: Exception, attempt: Int): Boolean {
    return !isTimeLimitReached(getNextRetryDelayMs(attempt))
  }

  /**
   * Uses "Exponential Backoff And Jitter" algorithm to calculate retry delay
   */
  override fun getNextRetryDelayMs(attempt: Int): Long {
    // Cached per attempt so the delay checked in shouldRetry matches the one returned next.
    if (cachedIteration == null || attempt != cachedIteration || cachedDelayMs == null) {
      // E.g. 500 ms at attempt 3 gives 4000, capped at maxDelayMs, then jittered to 2000–4000.
      val exponentialDelay = minDelayMs * (1 shl attempt)
      var retryDelay = min(maxDelayMs, exponentialDelay).toDouble()
      retryDelay *= Random.nextDouble(0.5, 1.0)
      cachedIteration = attempt
      cachedDelayMs = retryDelay.toLong()
    }
    return cachedDelayMs ?: 0
  }

  private fun isTimeLimitReached(delay: Long): Boolean {
    // Stops once elapsed time, the coming delay and a full request timeout reach the budget, e.g.
    // 20000 + 4000 + 8000 >= 30000.
    return System.currentTimeMillis() - startTimeMs + delay + requestTimeoutMs >= retriesTimeoutMs
  }
}
