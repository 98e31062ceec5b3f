/*
 * Tests retryBlock under runTest's virtual time in three cases. Retryable failures are retried
 * with back-off until they succeed, a failure that must not be retried is thrown after one
 * attempt, and exhausted retries go to finalExceptionBlock.
 */
package com.evrinor.common.util

import com.evrinor.common.model.CommonServerException
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class RetryBlockTest {
    @Test
    fun retryableFailuresAreRetriedWithBackOffOthersEndAtOnce() = runTest {
        var attempts = 0
        // Attempts 1 to 3 throw ServerNotReadyYet and attempt 4 returns "done", so there are three
        // retries.
        val result = retryBlock(
            executionBlock = {
                attempts++
                if (attempts < 4) throw CommonServerException.ServerNotReadyYet() else "done"
            },
            shouldRetryOnException = { it is CommonServerException.ServerNotReadyYet },
        )
        assertEquals("done", result)
        assertEquals(4, attempts)
        // BACKOFF waits 0, 1 and 2 seconds before the three retries.
        assertEquals(3000, currentTime)

        attempts = 0
        assertFailsWith<IllegalStateException> {
            retryBlock<String>(
                executionBlock = { attempts++; throw IllegalStateException("not retryable") },
                shouldRetryOnException = { false },
            )
        }
        // shouldRetryOnException returned false, so the first exception was rethrown without a
        // retry.
        assertEquals(1, attempts)

        attempts = 0
        val fallback = retryBlock(
            executionBlock = { attempts++; throw CommonServerException.ServerThrottling },
            shouldRetryOnException = { true },
            finalExceptionBlock = { "gave up" },
            requestedRetryCount = 2,
        )
        assertEquals("gave up", fallback)
        // requestedRetryCount of 2 allows the first attempt plus two retries, which makes 3. After
        // that the value of finalExceptionBlock is returned instead of an exception.
        assertEquals(3, attempts)
    }
}
