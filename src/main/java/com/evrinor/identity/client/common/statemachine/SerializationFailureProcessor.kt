/*
 * Reports a serialization failure from a sub machine by passing a fixed event to its super
 * machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine

suspend fun serializationFailureProcessor(subMachine: SubMachine<*>) {
    subMachine.superMachine.process(SerializationFailure)
}
