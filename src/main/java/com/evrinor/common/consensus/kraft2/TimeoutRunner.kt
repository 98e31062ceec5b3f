/*
 * A contract for a suspending task run after a timeout, optionally repeating, with start, reset
 * and stop controls.
 */
package com.evrinor.common.consensus.kraft2

interface TimeoutRunner {

    val runnable: suspend () -> Unit

    val repeats: Boolean

    suspend fun isRunning(): Boolean
    suspend fun start()
    suspend fun reset()
    suspend fun stop()
}
