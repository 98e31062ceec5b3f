package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException

/**
 * Completion handler for a use case job: cancellation is only logged, any other failure
 * is reported to [failureHandlerBlock] from within the sub machine scope.
 */
class JobCompletionHandler(
    val subMachine: SubMachine<*>,
    val failureHandlerBlock: suspend (UseCaseUnionException) -> Unit
) : (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        // Null means the job completed normally, so there is nothing to report.
        throwable?.let {
            // Cancellation is only logged and never reaches the failure handler.
            if (throwable is CancellationException) {
                subMachine.logger.debug("Job cancelled")

            } else {
                subMachine.logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                // The failure block is suspending, so it runs in a coroutine launched in the sub
                // machine scope.
                subMachine.launchInSubMachineScope(block = JobFailureHandler(throwable, failureHandlerBlock))
            }
        }
    }
}
