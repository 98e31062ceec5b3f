/*
 * Forwards a ServerFailure event tagged with the caller's operation id to this sub machine's super
 * machine.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun SubMachine<*>.sendServerFailure(operationId: UInt) {
    superMachine.process(
        ServerFailure(
            operationId
        )
    )
}
