/*
 * Passes superMachine.process a ShowAdHocMessage holding the fixed text "Servers are busy"; the
 * function takes no arguments.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

suspend fun SubMachine<*>.onServersBusySecond() = superMachine.process(ShowAdHocMessage("Servers are busy"))
