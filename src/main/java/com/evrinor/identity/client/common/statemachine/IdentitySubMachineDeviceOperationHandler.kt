package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine

/**
 * These helpers send events to the super machine rather than this sub machine.
 */
suspend fun SubMachine.sendSerializationFailure() {
    this.superMachine.process(SerializationFailure)
}

// Reports a cancelled use case job to the failure handler
suspend fun handleCoroutineCancelled(it: Throwable, failureHandlerBlock: suspend (UseCaseUnionException) -> Unit) {
    // The throwable is not passed on, and the handler gets only a fixed cancellation message, so
    // this printed trace is the only record of its details.
    it.printStackTrace()
    failureHandlerBlock(
        CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
            .toUseCaseUnionException()
    )
}

suspend fun SubMachine.sendNetworkFailure(operationId: UInt) {
    superMachine.process(NetworkFailure(operationId))
}

suspend fun SubMachine.sendResetDevice() {
    superMachine.process(ResetDevice)
}

suspend fun SubMachine.sendServerFailure(operationId: UInt) {
    superMachine.process(ServerFailure(operationId))
}

suspend fun SubMachine.sendBusyMessage() {
    superMachine.process(ShowAdHocMessage("Servers are busy"))
}
