/*
 * Forwards a network failure for the given operation id to the parent machine as a NetworkFailure
 * event.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine

internal suspend fun processNetworkFailure(subMachine: SubMachine<*>, operationId: UInt) {
    subMachine.superMachine.process(NetworkFailure(operationId))
}
