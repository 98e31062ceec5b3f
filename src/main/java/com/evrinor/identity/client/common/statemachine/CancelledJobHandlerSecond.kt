/*
 * Converts a job cancellation into a UseCaseUnionException and delivers it to the injected suspend
 * failure handler.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

@ExperimentalUnsignedTypes
internal class CancelledJobHandlerSecond(
    private val cause: Throwable,
    private val failureHandlerBlock: suspend (UseCaseUnionException) -> Unit
) {
    suspend fun execute() {
        cause.printStackTrace()
        // The handler never sees the original cause: it is printed above, and the exception passed
        // on carries only a fixed message.
        val e = CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
            .toUseCaseUnionException()
        failureHandlerBlock(e)
    }
}
