/*
 * Suspends coroutines in wait until a release wakes them, optionally making each rethrow a
 * reported failure. barrierMutex starts locked, and each woken waiter unlocks it for the next, so
 * one unlock passes along a chain. The releaser yields until count drops to zero, and holding
 * releaseMutex meanwhile keeps new arrivals from registering mid-release.
 */
package com.evrinor.utils.threads

import com.evrinor.utils.logging.LogLevel
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * Usable in initially locked mode if needed
 */
class Barrier {
    val releaseMutex = Mutex()
    val countMutex = Mutex()
    val barrierMutex = Mutex(true)
    var reportedFailure : Exception? = null
    var count: UInt = 0u

    suspend fun wait() {
        releaseMutex.withLock {
            countMutex.withLock {
                count++
            }
        }
        barrierMutex.lock()
        // Read before count drops, because the releaser clears reportedFailure only once count
        // reaches zero.
        val localReportedFailure  = reportedFailure
        countMutex.withLock {
            // Pass the release on to the next waiter, the last one leaves the barrier locked
            if (count > 1u) {
                barrierMutex.unlock()
            }
            count--

        }
        localReportedFailure?.also {
            throw it
        }

    }

    suspend fun releaseAll() {
        releaseMutex.withLock {
            // With no waiters the mutex stays locked, so a later wait still blocks.
            if (count > 0u) {
                barrierMutex.unlock()
                while (count != 0u) {
                    yield()
                }
            }
        }
    }

    suspend fun releaseAllWithFailure(failure: Exception) {
        releaseMutex.withLock {
            reportedFailure = failure
            if (count > 0u) {
                barrierMutex.unlock()
                while (count != 0u) {
                    yield()
                }
            }
            reportedFailure = null
        }

    }

    companion object {
        var logger: Logger = LoggerFactory.createLogger("Barrier", LogLevel.DEBUG)
    }
}
