/*
 * Reacts to the end of a job: null does nothing, a cancellation is only logged, and any other
 * throwable is logged, printed and replaced by a client cancelled-coroutine union exception that
 * is handed to the failure block.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.SubMachine
import java.util.concurrent.CancellationException

class JobCompletionHandler2(private val subMachine: SubMachine<*>, private val failureHandlerBlock: suspend (ex: UseCaseUnionException) -> Unit): (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (throwable != null) {
            if (throwable is CancellationException) {
                subMachine.logger.debug("Job cancelled")
            } else {

                subMachine.logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                // The failure block suspends, so it runs in a coroutine launched in the
                // sub-machine scope instead of inside this plain callback.
                subMachine.launchInSubMachineScope {
                    throwable.printStackTrace()
                    failureHandlerBlock(
                        CommonClientException.CoroutineCancelledException(
                            "Job in launchUseCaseAndHandleExceptions cancelled"
                        ).toUseCaseUnionException()
                    )
                }
            }
        }
    }
}
