/*
 * Suspending block that asks the sub machine's super machine to show a fixed ad hoc message saying
 * the servers are busy.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine
import kotlinx.coroutines.CoroutineScope

class ServersBusyMessageProcessor(val subMachine: SubMachine<*>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        subMachine.superMachine.process(ShowAdHocMessage("Servers are busy"))
    }
}
