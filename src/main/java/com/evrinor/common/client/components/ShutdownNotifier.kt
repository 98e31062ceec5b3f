/*
 * Contract for registering shutdown callbacks and notifying them of shutdown.
 */
package com.evrinor.common.client.components

interface ShutdownNotifier {
    suspend fun potentialShutdown(reason: String)
    fun listenForShutdown(doOnShutdown: suspend () -> Any?): UInt
}
