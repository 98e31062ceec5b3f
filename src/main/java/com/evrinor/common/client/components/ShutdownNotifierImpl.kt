/*
 * Keeps callbacks in a map keyed by random UInt ids. On potentialShutdown it logs the reason and
 * invokes each callback in turn.
 */
package com.evrinor.common.client.components

import com.evrinor.utils.logging.LoggerFactory
import kotlin.random.Random
import kotlin.random.nextUInt

class ShutdownNotifierImpl: ShutdownNotifier {

    companion object {
        val logger = LoggerFactory.createLogger("Shutdown notifier")
    }

    val listenerMap = mutableMapOf<UInt, suspend () -> Any?>()

    override suspend fun potentialShutdown(reason: String) {
        logger.debug("Shutdown notification: $reason")
        listenerMap.forEach {
            // Callbacks run one after another in the caller's coroutine, so an exception from one
            // stops the rest.
            it.value()
        }
    }

    override fun listenForShutdown(doOnShutdown: suspend () -> Any?) : UInt {
        val nonce = Random.nextUInt()
        listenerMap[nonce] = doOnShutdown
        return nonce
    }
}
