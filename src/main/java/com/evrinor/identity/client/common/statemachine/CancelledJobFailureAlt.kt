/*
 * Reports a cancelled job: prints the stored throwable's stack trace, then passes a cancellation
 * error to the failure block.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

class CancelledJobFailureAlt(private val it: Throwable,
                             private val failureHandlerBlock: suspend (UseCaseUnionException) -> Unit) {
    suspend operator fun invoke() {
        it.printStackTrace()
        // The block never sees the stored throwable, only a fixed-message exception.
        failureHandlerBlock.invoke(
            CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
                .toUseCaseUnionException()
        )
    }
}
