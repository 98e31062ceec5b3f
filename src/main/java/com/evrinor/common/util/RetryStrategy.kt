/*
 * Four named retry strategies that a caller can choose between.
 */
package com.evrinor.common.util

enum class RetryStrategy {
    SIMPLE,
    BACKOFF,
    EXPONENTIAL_BACKOFF,
    RANDOM
}
