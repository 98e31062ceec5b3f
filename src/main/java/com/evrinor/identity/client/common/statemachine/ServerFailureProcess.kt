/*
 * Passes a ServerFailure carrying the stored operation id to the sub-machine's parent machine;
 * execute suspends while the parent processes it.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

@ExperimentalUnsignedTypes
class ServerFailureProcess(private val subMachine: SubMachine<*>, private val operationId: UInt) {
    suspend fun execute() {
        subMachine.superMachine.process(ServerFailure(operationId))
    }
}
