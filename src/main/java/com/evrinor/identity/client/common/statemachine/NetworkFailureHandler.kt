/*
 * When invoked, hands a NetworkFailure event tagged with the stored operation id to the
 * sub-machine's super machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine

class NetworkFailureHandler(private val subMachine: SubMachine<*>, private val operationId: UInt) {
    suspend operator fun invoke() {
        subMachine.superMachine.process(NetworkFailure(operationId))
    }
}
