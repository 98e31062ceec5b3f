/*
 * Signals a serialization failure to the sub-machine's parent machine by processing the
 * argument-free SerializationFailure event.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine

@ExperimentalUnsignedTypes
class SerializationFailureProcess(private val subMachine: SubMachine<*>) {
    suspend fun execute() {
        subMachine.superMachine.process(SerializationFailure)
    }
}
