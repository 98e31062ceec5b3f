/*
 * Reports a network failure to the sub-machine's parent machine, tagging the NetworkFailure event
 * with the operation id fixed at construction.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

@ExperimentalUnsignedTypes
class NetworkFailureProcess(private val subMachine: SubMachine<*>, private val operationId: UInt) {
    suspend fun execute() {
        subMachine.superMachine.process(NetworkFailure(operationId))
    }
}
