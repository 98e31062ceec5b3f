/*
 * Requests an OAuth token for a storage's remote user and registers the resulting credentials with
 * the remote storage provider. The action must be a RequestOAuthTokenSync. If the token request
 * fails, or the token's owner differs from the requested user id, the block reports
 * OAuthTokenSyncFailed for the storage. On success it adds a storage controller and then reports
 * OAuthTokenSynced. Apart from a rethrown cancellation, each run sends exactly one event to the
 * super machine.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.oauth.OAuth2Client
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class SyncOAuthTokenBlock(
    private val action: ManageStorageAction,
    private val subMachine: UserFileStorageSubMachine
) : BlockInSubMachineScope<CoroutineScope> {
    override suspend fun invoke(scope: CoroutineScope) {
        val remoteStorageCredentials = (action as RequestOAuthTokenSync).remoteStorageCredentials
        subMachine.logger.debug("Retrieving token ${remoteStorageCredentials.remoteStorageUserId} ")
        val storageName = action.storageId
        val authorizationAndRefreshToken = try {
            // The storage type must carry an OAuth2 configuration and a parameters factory, which
            // is called with false. Because the !! checks sit inside the try, a missing one ends
            // up in the generic failure branch below.
            subMachine.oAuth2Client.requestToken(
                userId = remoteStorageCredentials.remoteStorageUserId,
                oauth2Configuration = remoteStorageCredentials.storageType.oauth2Configuration!!,
                oauth2Parameters =
                    remoteStorageCredentials.storageType.oauth2Parameters!!(false),
            )
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            // Cancellation propagates. A wrong scope gets its own failure reason. Any other exception reports its message,
            // or an empty string if it has none.
            when (exception) {
                is OAuth2Client.InvalidScopeException -> {
                    subMachine.superMachine.process(
                        OAuthTokenSyncFailed(
                            storageName,
                            OAuthSyncFailureReason.WRONG_SCOPE
                        )
                    )
                }
                else -> {
                    exception.printStackTrace()
                    subMachine.superMachine.process(
                        OAuthTokenSyncFailed(
                            storageName,
                            exceptionMessage = exception.message ?: ""
                        )
                    )
                }
            }
            return
        }
        // The returned token is stamped with the storage id before it is placed into a copy of the
        // credentials.
        val filledUpAuthorizationAndRefreshToken =
            authorizationAndRefreshToken.copy(mementoStorageId = storageName)

        val filledInCredentials =
            remoteStorageCredentials.copy(authorizationAndRefreshToken = filledUpAuthorizationAndRefreshToken)

        // The owner check runs before registration, so a token issued to another user is never
        // added to the provider.
        if (authorizationAndRefreshToken.owner != remoteStorageCredentials.remoteStorageUserId) {
            subMachine.logger.error("Token doesn't belong to the requested user. Token owner ${authorizationAndRefreshToken.owner}, expected ${remoteStorageCredentials.remoteStorageUserId}")
            subMachine.superMachine.process(
                OAuthTokenSyncFailed(
                    storageName
                )
            )
            return
        }
        subMachine.remoteStorageProvider.addStorageController(
            storageName,
            filledInCredentials
        )

        subMachine.superMachine.process(
            OAuthTokenSynced(
                storageName
            )
        )
    }

}
