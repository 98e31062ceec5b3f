/*
 * Hands ResetDevice, used without arguments, to superMachine.process and suspends until that
 * returns.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler1ResetDevice() {
    superMachine.process(ResetDevice)
}
