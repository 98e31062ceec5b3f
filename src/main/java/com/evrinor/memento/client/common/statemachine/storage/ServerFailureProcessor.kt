/*
 * Suspending block that passes a ServerFailure event tagged with the given operation id from the
 * sub machine up to its super machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlinx.coroutines.CoroutineScope

class ServerFailureProcessor(val subMachine: SubMachine<*>, val operationId: UInt): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        subMachine.superMachine.process(ServerFailure(operationId))
    }
}
