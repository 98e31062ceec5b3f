/*
 * Sends the ResetDevice event from any SubMachine up to its superMachine for processing.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.onResetDevice() = superMachine.process(ResetDevice)
