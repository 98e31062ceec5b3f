/*
 * When invoked, routes a ShowAdHocMessage carrying the fixed servers-busy text through the super
 * machine of the held sub-machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

class ServersBusyMessageAlt(private val subMachine: SubMachine<*>) {
    suspend operator fun invoke() {
        subMachine.superMachine.process(ShowAdHocMessage("Servers are busy"))
    }
}
