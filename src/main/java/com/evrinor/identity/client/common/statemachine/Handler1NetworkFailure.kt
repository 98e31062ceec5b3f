/*
 * Builds NetworkFailure from the given operationId and hands it to superMachine.process,
 * suspending meanwhile.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler1NetworkFailure(operationId: UInt) {
    superMachine.process(NetworkFailure(operationId))
}
