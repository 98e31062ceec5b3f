/*
 * Reports a cancelled job as a use case failure by passing it to the caller's handler.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

suspend fun cancellationFailureProcessor(
    it: Throwable,
    failureHandlerBlock: suspend (UseCaseUnionException) -> Unit
) {
    it.printStackTrace()
    // The throwable itself is not passed on, so the handler gets the same fixed cancellation
    // message every time.
    failureHandlerBlock(
        CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
            .toUseCaseUnionException()
    )
}
