package com.evrinor.utils.threads

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

/**
 * Runs the given blocks on the supplied dispatcher.
 */
class SingleThreadRunner(val dispatcher: CoroutineDispatcher) {

    /**
     * Runs on a new daemon thread of its own, named after the given name.
     */
    constructor(name: String) : this(Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher())

    /**
     * This suspends until block finishes on dispatcher; it does not start a separate job.
     */
    suspend fun launch(block: suspend () -> Unit) {
        withContext(dispatcher) {
            block()
        }
    }

    suspend fun <RETURN_TYPE> run(block: suspend () -> RETURN_TYPE): RETURN_TYPE {
        return withContext(dispatcher) {
            block()
        }
    }
}
