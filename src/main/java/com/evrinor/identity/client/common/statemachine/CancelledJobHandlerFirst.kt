/*
 * Turns a cancelled job into a UseCaseUnionException and hands it to the failure handler supplied
 * at construction.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

@ExperimentalUnsignedTypes
internal class CancelledJobHandlerFirst(
    private val cause: Throwable,
    private val failureHandlerBlock: suspend (UseCaseUnionException) -> Unit
) {
    suspend fun execute() {
        // The cause is only printed here; the handler receives a fresh exception with a fixed
        // message, not the original cause.
        cause.printStackTrace()
        val e = CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
            .toUseCaseUnionException()
        failureHandlerBlock(e)
    }
}
