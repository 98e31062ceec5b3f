/*
 * Prints the throwable's stack trace, then sends a fixed coroutine-cancellation failure to the
 * handler.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

suspend fun handleCoroutineCancellation(it: Throwable, failureHandlerBlock: suspend (UseCaseUnionException) -> Unit) {
    it.printStackTrace()
    // The original throwable's type and message are not passed on to the handler.
    failureHandlerBlock(CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled").toUseCaseUnionException())
}
