/*
 * Asks the super machine to show an ad hoc message saying the servers are busy.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.sendBusyMessage() {
    superMachine.process(
        ShowAdHocMessage("Servers are busy")
    )
}
