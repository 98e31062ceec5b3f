/*
 * Sends a fixed "Servers are busy" ad hoc message to the sub-machine's parent machine; execute
 * suspends until the parent's process call returns.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

@ExperimentalUnsignedTypes
class BusyMessageProcess(private val subMachine: SubMachine<*>) {
    suspend fun execute() {
        subMachine.superMachine.process(ShowAdHocMessage("Servers are busy"))
    }
}
