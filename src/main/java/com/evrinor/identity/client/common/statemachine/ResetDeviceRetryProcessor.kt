/*
 * Sends the same reset device event to the super machine as resetDeviceProcessor does.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

suspend fun resetDeviceRetryProcessor(subMachine: SubMachine<*>) {
    subMachine.superMachine.process(ResetDevice)
}
