/*
 * When invoked, sends the SerializationFailure event, which carries no operation id, to the super
 * machine of the held sub-machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.SubMachine

class SerializationFailureAlt(private val subMachine: SubMachine<*>) {
    suspend operator fun invoke() {
        subMachine.superMachine.process(SerializationFailure)
    }
}
