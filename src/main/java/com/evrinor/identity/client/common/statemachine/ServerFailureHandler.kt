/*
 * Reports a server failure for one operation: invoking it passes ServerFailure with the stored
 * operation id to the super machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine

class ServerFailureHandler(private val subMachine: SubMachine<*>, private val operationId: UInt) {
    suspend operator fun invoke() {
        subMachine.superMachine.process(ServerFailure(operationId))
    }
}
