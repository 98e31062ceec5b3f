/*
 * Checks the repeating heartbeat runner and the one-shot randomized election runner on virtual
 * time.
 */
package com.evrinor.common.consensus.kraft2

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class TimeoutRunnerTest {
    @Test
    fun timeoutRunnersFireAndRestart() = runTest {
        var heartbeats = 0
        val heartbeat = DurationCoroutineTimeoutRunner(backgroundScope, 100.milliseconds, repeats = true) { heartbeats++ }
        heartbeat.start()
        advanceTimeBy(350)
        // The heartbeat fires at 100, 200 and 300 ms.
        assertEquals(3, heartbeats)
        heartbeat.stop()
        advanceTimeBy(500)
        assertEquals(3, heartbeats)

        var elections = 0
        val election = MaxMinDurationCoroutineTimeoutRunner(backgroundScope, maxTime = 300u, minTime = 200u, repeats = false) { elections++ }
        election.start()
        advanceTimeBy(150)
        election.reset() // the full 200..300 ms start over from here
        advanceTimeBy(190)
        // 190 ms after the reset is under the 200 ms minimum.
        assertEquals(0, elections)
        advanceTimeBy(200)
        // 390 ms after the reset is past the 300 ms maximum, so it has fired once; with repeats
        // false it never fires again.
        assertEquals(1, elections)
        advanceTimeBy(1000)
        assertEquals(1, elections)
    }
}
