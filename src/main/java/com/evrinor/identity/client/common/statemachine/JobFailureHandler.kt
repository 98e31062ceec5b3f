package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException

// Job completion handler: logs the outcome and hands failures to the failure handler in the sub machine scope
class JobFailureHandler(
    private val subMachine: SubMachine<*>,
    private val failureHandlerBlock: suspend (Throwable) -> Unit
) : (Throwable?) -> Unit {
    /**
     * Called with the job's completion cause: null for normal completion, otherwise why it ended.
     */
    override operator fun invoke(throwable: Throwable?) {
        when(throwable) {
            null -> {}
            is CancellationException -> {
                // Cancellation is only logged and never reaches failureHandlerBlock.
                subMachine.logger.debug("Job cancelled")
            }
            else -> {
                subMachine.logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                // The handler suspends, so it runs in a new sub machine coroutine instead of this
                // plain callback.
                subMachine.launchInSubMachineScope { failureHandlerBlock(throwable) }
            }
        }
    }
}
