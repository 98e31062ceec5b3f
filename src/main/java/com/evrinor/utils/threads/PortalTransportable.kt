package com.evrinor.utils.threads

/**
 * A value that crosses a Portal: prepareForTransport gives the copy that is handed to the other
 * thread.
 */
interface PortalTransportable<T> {
    fun prepareForTransport(): T
}

/**
 * One end of a Portal, living on the Portal's own thread: it receives what the other side sends,
 * answers the current value on request, and reports new values through the connection back.
 */
interface RelayStation<in IN, out OUT> {
    suspend fun synchronizedRetrieval(): OUT
    suspend fun receive(message: IN)
    fun setOtherWayConnection(handler: suspend (OUT) -> Unit)
}

/**
 * Marks a value that is created on one thread and used from another.
 */
class AcrossThreadReference<out T>(val value: T)

fun interface ObservationTracker {
    fun stopObserving()
}

fun currentThreadName(): String = Thread.currentThread().name
