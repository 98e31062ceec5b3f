/*
 * Builds ServerFailure from the given operationId and hands it to superMachine.process, suspending
 * meanwhile.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler1ServerFailure(operationId: UInt) {
    superMachine.process(ServerFailure(operationId))
}
