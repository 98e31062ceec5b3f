/*
 * Has the sub-machine's parent machine process ResetDevice; the class holds no state besides the
 * sub-machine reference.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

@ExperimentalUnsignedTypes
class ResetDeviceAfterNetworkFailure(private val subMachine: SubMachine<*>) {
    suspend fun execute() {
        subMachine.superMachine.process(ResetDevice)
    }
}
