/*
 * Launched by JobCompletionHandler in the sub machine scope when a job fails for a reason other
 * than cancellation, it prints the stack trace and then calls the failure block.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.UseCaseUnionException
import kotlinx.coroutines.CoroutineScope

class JobFailureHandler(
    val throwable: Throwable,
    val failureHandlerBlock: suspend (UseCaseUnionException) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        throwable.printStackTrace()
        // The reported exception is fixed, so the throwable's type does not change what the
        // failure block receives.
        failureHandlerBlock(CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled").toUseCaseUnionException())
    }
}
