package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException

/**
 * Builds a job completion handler. A null throwable means the job completed normally and nothing
 * happens.
 */
internal fun manageStorageActionHandler4(
    subMachine: SubMachine<*>,
    failureHandlerBlock: suspend (exceptionUnion: UseCaseUnionException) -> Unit
): (throwable: Throwable?) -> Unit {
    // Completion handler: a job that ended with a non-cancellation exception is reported to the failure handler
    return {
        if (it != null) {
            if (it is CancellationException) {
                subMachine.logger.debug("Job cancelled")
                // intentionally ignored
            } else {
                subMachine.logger.debug("JOB COMPLETED WITH EXCEPTION: " + it)
                // The completion handler cannot suspend, so the suspending failure handler runs in
                // a new coroutine in the sub machine scope.
                subMachine.launchInSubMachineScope {
                    manageStorageActionHandler41(it, failureHandlerBlock)
                }
            }
        }
    }
}
