package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.reportTokenRefreshFailed(action: ManageStorageAction) {
    val currentToken = remoteStorageProvider.getCurrentRecordForStorageController((action as RequestOAuthTokenRefresh).storageId)
    // Log which storage's token is removed, without the token itself
    logger.warn("Current token to remove for storage ${action.storageId}")
    // Throws if the current record has no token.
    superMachine.process(OAuthTokenRefreshFailed(currentToken.authorizationAndRefreshToken!!))
}
