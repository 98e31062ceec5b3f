/*
 * Runs a suspending task after a random delay between minTime and maxTime milliseconds, once or
 * repeatedly. It extends CoroutineTimeoutRunner, which receives the scope, the repeat flag and the
 * task.
 */
package com.evrinor.common.consensus.kraft2

import kotlin.random.Random
import kotlin.random.nextUInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class MaxMinDurationCoroutineTimeoutRunner(coroutineScope: CoroutineScope,
                               val maxTime: UInt,
                               val minTime: UInt,
                               repeats: Boolean,
                               runnable: suspend () -> Unit,
) : CoroutineTimeoutRunner(coroutineScope, repeats, runnable) {

    override suspend fun delayThenRun() {
        do {
            // Both bounds are inclusive, and a new delay is drawn before each run. If minTime is
            // above maxTime, nextUInt throws.
            delay((Random.nextUInt(minTime..maxTime)).toLong())
            runnable.invoke()
            if (repeats) {
                continue
            } else {
                break
            }
        } while (true)
    }
}
