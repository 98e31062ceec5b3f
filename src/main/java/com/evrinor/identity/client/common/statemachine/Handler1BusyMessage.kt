/*
 * Suspends while superMachine processes a ShowAdHocMessage carrying the fixed text about busy
 * servers.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.handler1BusyMessage() {
    superMachine.process(ShowAdHocMessage("Servers are busy"))
}
