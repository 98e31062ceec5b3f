package com.evrinor.utils.threads

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Runs the given blocks on the supplied dispatcher.
 */
class SingleThreadRunner(private val dispatcher: CoroutineDispatcher) {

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
