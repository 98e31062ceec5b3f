/*
 * Handles a failed token refresh: a network failure is reported to the super machine and waited
 * out, other errors are only logged, then the action is re-sent if the token was still marked as
 * under refresh.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.statemachine.NetworkFailure
import kotlinx.coroutines.delay

internal suspend fun UserFileStorageSubMachine.handleTokenRefreshFailure(
    networkHandledException: Exception,
    exception: Exception,
    tokenToRefresh: AuthorizationAndRefreshToken,
    action: ManageStorageAction
) {
    when (networkHandledException) {
        is CommonClientException.NetworkException -> {
            superMachine.process(NetworkFailure(null))
            // Suspends this coroutine for one minute before any retry below.
            delay(60000)
        }
        else -> {
            exception.printStackTrace()
            logger.warn("Exception when refreshing token $exception, we don't know if token can be refreshed")
        }
    }
    if (tokensUnderRefresh.contains(tokenToRefresh)) {
        logger.debug("Preparing token refresh for another try")
        // Unmarked before re-sending, so the action meets the token as no longer under refresh.
        tokensUnderRefresh.remove(tokenToRefresh)
        superMachine.process(action)
    } else {
        logger.debug("Token was not refreshing")
    }
}
