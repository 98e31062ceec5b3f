/*
 * Turns any job failure into a client-side coroutine-cancelled error and hands it to the failure
 * handler.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException

internal suspend fun manageStorageActionHandler41(
    throwable: Throwable,
    failureHandlerBlock: suspend (exceptionUnion: UseCaseUnionException) -> Unit
) {
    throwable.printStackTrace()
    // The throwable itself is not passed on; only its stack trace is printed.
    failureHandlerBlock(
        CommonClientException
            .CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
            .toUseCaseUnionException()
    )
}
