/*
 * Suspending block that sends the SerializationFailure event, which carries no operation id, from
 * the sub machine to its super machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine
import kotlinx.coroutines.CoroutineScope

class SerializationFailureProcessor(val subMachine: SubMachine<*>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        subMachine.superMachine.process(SerializationFailure)
    }
}
