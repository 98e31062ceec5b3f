/*
 * Asks the sub machine's parent machine to reset the device by sending it the ResetDevice event.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

internal suspend fun manageStorageActionHandler52(subMachine: SubMachine<*>) {
    subMachine.superMachine.process(ResetDevice)
}
