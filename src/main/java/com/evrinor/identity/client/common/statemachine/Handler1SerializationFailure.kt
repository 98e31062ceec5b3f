/*
 * Hands SerializationFailure, which takes no operationId, to superMachine.process and suspends
 * until it returns.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler1SerializationFailure() {
    superMachine.process(SerializationFailure)
}
