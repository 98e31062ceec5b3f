/*
 * Wraps the caller's operationId in ServerFailure and suspends while superMachine processes it.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler10ServerFailure(operationId: UInt) {
    superMachine.process(ServerFailure(operationId))
}
