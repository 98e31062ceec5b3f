/*
 * Asks the sub-machine's super machine to show an ad hoc message whose fixed text says the servers
 * are busy.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

class ServersBusyMessage(private val subMachine: SubMachine<*>) {
    suspend operator fun invoke() {
        subMachine.superMachine.process(ShowAdHocMessage("Servers are busy"))
    }
}
