/*
 * Reports busy servers by passing a ShowAdHocMessage with fixed text to superMachine.process.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler10BusyMessage() {
    superMachine.process(ShowAdHocMessage("Servers are busy"))
}
