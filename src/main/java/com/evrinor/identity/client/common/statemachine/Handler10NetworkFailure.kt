/*
 * Wraps the caller's operationId in NetworkFailure and suspends while superMachine processes it.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler10NetworkFailure(operationId: UInt) {
    superMachine.process(NetworkFailure(operationId))
}
