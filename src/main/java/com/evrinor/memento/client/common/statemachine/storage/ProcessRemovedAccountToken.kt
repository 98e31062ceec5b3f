/*
 * On account removal, looks up the storage's current record and reports its token to the super
 * machine as a refresh failure.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.AccountCommunicatorExceptions

internal suspend fun UserFileStorageSubMachine.processRemovedAccountToken(
    exception: AccountCommunicatorExceptions.RemoveAccountException
) {
    val currentToken = remoteStorageProvider.getCurrentRecordForStorageController(exception.storageId)
    logger.warn("Current token to remove for storage ${exception.storageId}")
    // The !! throws if the record holds no authorization and refresh token.
    superMachine.process(OAuthTokenRefreshFailed(currentToken.authorizationAndRefreshToken!!))
}
