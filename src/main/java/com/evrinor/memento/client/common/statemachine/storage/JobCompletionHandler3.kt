/*
 * Acts as a job completion callback: a normal finish does nothing, a cancellation is only logged,
 * and any other throwable is handed to a JobFailureHandler, launched in the sub-machine's scope
 * with the given failure handler block.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException

internal class JobCompletionHandler3(
    private val subMachine: SubMachine<*>,
    private val failureHandlerBlock: ExceptionHandlerBlock<UseCaseUnionException>
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (throwable == null) {
            return
        }
        // Cancellation counts as an expected end, so it never reaches the failure handler.
        if (throwable is CancellationException) {
            subMachine.logger.debug("Job cancelled")
        } else {
            subMachine.logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
            subMachine.launchInSubMachineScope(
                block = JobFailureHandler(
                    throwable = throwable,
                    failureHandlerBlock = failureHandlerBlock
                )
            )
        }
    }
}
