/*
 * Sends a server failure to the super machine, with an operation id that is null unless given.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun serverFailureProcessor(subMachine: SubMachine<*>, operationId: UInt? = null) {
    subMachine.superMachine.process(ServerFailure(operationId))
}
