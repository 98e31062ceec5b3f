/*
 * Passes the ResetDevice object from any SubMachine to superMachine.process and returns its
 * result.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.onResetDeviceSecond() = superMachine.process(ResetDevice)
