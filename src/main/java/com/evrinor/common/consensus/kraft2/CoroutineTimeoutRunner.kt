/*
 * Runs a suspend body after a timeout by launching a coroutine in the given scope, and subclasses
 * decide how delayThenRun waits and runs. start, reset and stop each change currentJob while
 * holding one mutex, so they never interleave, and reset and stop throw unless start has set a job
 * first.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class CoroutineTimeoutRunner(val coroutineScope: CoroutineScope, override val repeats: Boolean, override val runnable: suspend () -> Unit) : TimeoutRunner {

    abstract suspend fun delayThenRun()

   var currentJob: Job? = null
    val startStopResetMutex = Mutex()

    override suspend fun isRunning(): Boolean {
        return startStopResetMutex.withLock {
            // False before start, and after the job is cancelled or has finished.
            currentJob?.isActive == true
        }
    }

    override suspend fun start() {
        startStopResetMutex.withLock {
            currentJob = coroutineScope.launch {
                delayThenRun()
            }
        }
    }

    override suspend fun reset() {
        startStopResetMutex.withLock {
            if (currentJob != null) {
                currentJob!!.cancel()
            } else {
                throw RuntimeException("Timeout runner was not started when reset was attempted")
            }
            // The old job is cancelled and a new one launched, so the delay starts again from
            // zero.
            currentJob = coroutineScope.launch {
                delayThenRun()
            }
        }
    }

    override suspend fun stop() {
        startStopResetMutex.withLock {
            if (currentJob != null) {
                currentJob?.cancel()
            } else {
                throw RuntimeException("Timeout runner was not started when stop was attempted")
            }
        }
    }
}
