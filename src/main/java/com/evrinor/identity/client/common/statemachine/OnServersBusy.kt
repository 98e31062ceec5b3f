/*
 * Sends a ShowAdHocMessage event with the fixed text "Servers are busy" from any SubMachine to its
 * superMachine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.onServersBusy() = superMachine.process(ShowAdHocMessage("Servers are busy"))
