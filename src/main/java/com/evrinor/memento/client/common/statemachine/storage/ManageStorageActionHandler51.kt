/*
 * Sends a NetworkFailure event carrying the caller's operation id, which may be null, to the sub
 * machine's parent machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine

internal suspend fun manageStorageActionHandler51(subMachine: SubMachine<*>, operationId: UInt?) {
    subMachine.superMachine.process(NetworkFailure(operationId))
}
