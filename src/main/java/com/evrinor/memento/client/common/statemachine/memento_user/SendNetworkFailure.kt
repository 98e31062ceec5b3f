/*
 * Forwards a NetworkFailure event carrying the operation id to this sub machine's super machine.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun SubMachine<*>.sendNetworkFailure(operationId: UInt) {
    superMachine.process(
        NetworkFailure(operationId)
    )
}
