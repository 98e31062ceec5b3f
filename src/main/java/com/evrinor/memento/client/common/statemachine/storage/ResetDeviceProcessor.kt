/*
 * Suspending block that sends the ResetDevice event from the sub machine to its super machine when
 * run in a coroutine.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SubMachine
import kotlinx.coroutines.CoroutineScope

class ResetDeviceProcessor(val subMachine: SubMachine<*>): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        subMachine.superMachine.process(ResetDevice)
    }

}
