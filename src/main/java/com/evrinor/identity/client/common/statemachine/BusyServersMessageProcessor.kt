/*
 * Sends a fixed "Servers are busy" ad hoc message from a sub machine to its super machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

suspend fun busyServersMessageProcessor(subMachine: SubMachine<*>) {
    subMachine.superMachine.process(ShowAdHocMessage("Servers are busy"))
}
