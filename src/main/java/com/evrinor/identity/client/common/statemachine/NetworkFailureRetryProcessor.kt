/*
 * Sends a network failure to the super machine; unlike networkFailureProcessor, this one requires
 * an operation id.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.SubMachine
import kotlin.UInt

suspend fun networkFailureRetryProcessor(subMachine: SubMachine<*>, operationId: UInt) {
    subMachine.superMachine.process(NetworkFailure(operationId))
}
