/*
 * Waits the fixed duration and then runs the body, looping while repeats is true, so one launch
 * gives one run or a run every duration until cancelled.
 */
package com.evrinor.common.consensus.kraft2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration

internal class DurationCoroutineTimeoutRunner(coroutineScope: CoroutineScope, val duration: Duration, repeats: Boolean, runnable: suspend () -> Unit) : CoroutineTimeoutRunner(coroutineScope, repeats, runnable) {
    override suspend fun delayThenRun() {
        do {
            delay(duration)
            runnable()
        } while (repeats)
    }

}
