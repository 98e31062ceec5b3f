/*
 * Sends the ResetDevice event to the super machine; it takes no operation id.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.sendResetDevice() {
    superMachine.process(
        ResetDevice
    )
}
