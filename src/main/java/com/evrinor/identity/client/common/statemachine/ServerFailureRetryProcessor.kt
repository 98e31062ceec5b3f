/*
 * Sends a server failure to the super machine; unlike serverFailureProcessor, the caller must
 * supply the operation id.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun serverFailureRetryProcessor(subMachine: SubMachine<*>, operationId: UInt) {
    subMachine.superMachine.process(ServerFailure(operationId))
}
