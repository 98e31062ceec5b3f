/*
 * Turns an invalid-token exception into an OAuthTokenRefreshFailed event for the super machine,
 * carrying the rejected token.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.AccountCommunicatorExceptions

internal suspend fun UserFileStorageSubMachine.processInvalidToken(
    exception: AccountCommunicatorExceptions.InvalidToken
) {
    superMachine.process(OAuthTokenRefreshFailed(exception.invalidToken))
}
