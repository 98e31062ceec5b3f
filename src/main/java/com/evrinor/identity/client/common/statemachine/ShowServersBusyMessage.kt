/*
 * Asks the super-machine, from any sub-machine, to show a one-off "Servers are busy" message.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.showServersBusyMessage() {
    superMachine.process(ShowAdHocMessage("Servers are busy"))
}
