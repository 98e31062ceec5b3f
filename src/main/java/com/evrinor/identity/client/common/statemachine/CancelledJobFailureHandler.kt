/*
 * When invoked, prints the held throwable's stack trace and then calls the failure block with a
 * cancellation exception.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

class CancelledJobFailureHandler(private val it: Throwable,
                                 private val failureHandlerBlock: suspend (UseCaseUnionException) -> Unit) {
    suspend operator fun invoke() {
        it.printStackTrace()
        // Whatever the held throwable was, the block gets the same fixed-message error, converted
        // by toUseCaseUnionException.
        failureHandlerBlock.invoke(
            CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
                .toUseCaseUnionException()
        )
    }
}
