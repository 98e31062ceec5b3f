/*
 * execute performs no retry itself: it only sends ServerFailure with the stored operation id to
 * the sub-machine's parent machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

@ExperimentalUnsignedTypes
class ServerFailureRetryProcess(private val subMachine: SubMachine<*>, private val operationId: UInt) {
    suspend fun execute() {
        subMachine.superMachine.process(ServerFailure(operationId))
    }
}
