/*
 * Lifecycle contract for a communicator, with only suspending start and stop calls.
 */
package com.evrinor.common.consensus.kraft2

interface Kraft2Communicator {
    suspend fun startCommunicator()
    suspend fun stopCommunicator()
}
