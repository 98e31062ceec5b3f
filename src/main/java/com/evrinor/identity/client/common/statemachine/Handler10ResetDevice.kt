/*
 * Passes ResetDevice, with no arguments, to superMachine.process and suspends until it returns.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler10ResetDevice() {
    superMachine.process(ResetDevice)
}
