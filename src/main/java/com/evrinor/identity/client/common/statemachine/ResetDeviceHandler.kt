/*
 * When invoked, asks the sub-machine's super machine to process the ResetDevice event; the handler
 * holds no other state.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

class ResetDeviceHandler(private val subMachine: SubMachine<*>) {
    suspend operator fun invoke() {
        subMachine.superMachine.process(ResetDevice)
    }
}
