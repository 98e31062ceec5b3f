/*
 * Completion callback for the job started by launchUseCaseAndHandleExceptions. A null throwable
 * means normal completion and is ignored, and cancellation is only logged. Any other failure is
 * reported through cancelledJobFailure.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException

class MementoUserSubMachineCompletionHandler(
    private val machine: SubMachine<*>,
    private val failureHandlerBlock: suspend (UseCaseUnionException) -> Unit
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (throwable != null) {
            when (throwable) {
                is CancellationException -> {
                    machine.logger.debug("Job cancelled")
                }
                else -> {
                    machine.logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                    // A new coroutine is needed because invoke cannot suspend, while the handler
                    // block does.
                    machine.launchInSubMachineScope {
                        cancelledJobFailure(throwable, failureHandlerBlock)
                    }
                }
            }
        }
    }
}
