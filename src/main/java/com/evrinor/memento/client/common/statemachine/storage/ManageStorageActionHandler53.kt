/*
 * Sends the parent of the sub machine a ServerFailure event tagged with the caller's operation id,
 * which may be null.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.SubMachine

internal suspend fun manageStorageActionHandler53(subMachine: SubMachine<*>, operationId: UInt?) {
    subMachine.superMachine.process(ServerFailure(operationId))
}
