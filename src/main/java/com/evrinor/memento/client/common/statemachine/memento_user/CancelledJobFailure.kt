/*
 * Turns a throwable that ended a job into a client cancellation failure and passes it to the
 * handler.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

suspend fun cancelledJobFailure(
    throwable: Throwable,
    failureHandlerBlock: (suspend (UseCaseUnionException) -> Unit)
) {
    throwable.printStackTrace()
    // The handler always receives the same CoroutineCancelledException union, never the original
    // throwable.
    failureHandlerBlock(CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled").toUseCaseUnionException())
}
