/*
 * Asks the sub-machine's parent machine to process ResetDevice; execute carries no data and
 * suspends until processing returns.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

@ExperimentalUnsignedTypes
class ResetDeviceProcess(private val subMachine: SubMachine<*>) {
    suspend fun execute() {
        subMachine.superMachine.process(ResetDevice)
    }
}
