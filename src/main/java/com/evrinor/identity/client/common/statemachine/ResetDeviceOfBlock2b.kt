/*
 * Sends ResetDevice from an identity sub-machine so its super-machine handles the device reset.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ResetDevice

internal suspend fun IdentitySubMachine.resetDeviceOfBlock2b() {
    superMachine.process(ResetDevice)
}
