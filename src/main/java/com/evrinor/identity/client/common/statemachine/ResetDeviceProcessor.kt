/*
 * Asks the super machine to reset the device on behalf of a sub machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

suspend fun resetDeviceProcessor(subMachine: SubMachine<*>) {
    subMachine.superMachine.process(ResetDevice)
}
