/*
 * Checks that Portal.create builds its RelayStation on a thread named after the portal. Values
 * sent through the portal reach receive on that thread, and the new states come back to observers
 * and to currentState. CounterStation adds each Int it receives to its count and records the
 * thread it ran on. It then hands a copy made by prepareForTransport to the handler given to
 * setOtherWayConnection.
 */
package com.evrinor.utils.threads

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

data class Counter(val value: Int, val threadName: String) : PortalTransportable<Counter> {
    override fun prepareForTransport(): Counter = copy()
}

class CounterStation : RelayStation<Int, Counter> {
    private var state = Counter(0, currentThreadName())
    private var back: (suspend (Counter) -> Unit)? = null
    override suspend fun synchronizedRetrieval(): Counter = state
    override suspend fun receive(message: Int) {
        state = Counter(state.value + message, currentThreadName())
        back?.invoke(state.prepareForTransport())
    }
    override fun setOtherWayConnection(handler: suspend (Counter) -> Unit) {
        back = handler
    }
}

class PortalTest {
    @Test
    fun actionsRunOnTheOtherThreadAndStatesComeBack() = runBlocking {
        var creatorThread = ""
        val portal = Portal.create<Int, Counter>("counterPortal") { _: CoroutineDispatcher ->
            creatorThread = currentThreadName()
            CounterStation()
        }
        // startsWith leaves room for a suffix after the portal name.
        assertTrue(creatorThread.startsWith("counterPortal"))
        assertEquals(0, portal.currentState().value)

        val received = CompletableDeferred<Counter>()
        // Only the state with value 5, reached after both sends, completes the deferred; the
        // intermediate state with 2 is ignored.
        portal.observeStateChanges { if (it.value == 5) received.complete(it) }
        portal.send(2)
        portal.send(3)
        val state = withTimeout(5000) { received.await() }
        assertTrue(state.threadName.startsWith("counterPortal"))
        assertFalse(currentThreadName().startsWith("counterPortal"))
        assertEquals(5, portal.currentState().value)
    }
}
