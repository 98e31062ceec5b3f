/*
 * Refreshes a remote storage's OAuth token, picking the provider type from the controller's
 * concrete class and asking oAuth2Client for a new token. On success it saves the new credentials,
 * removes tokenToRefresh from tokensUnderRefresh and retries waiting actions. On failure it
 * returns early. Non-HTTP errors go to handleTokenRefreshFailure, HTTP 400 or 401 responses end in
 * reportTokenRefreshFailed, and other HTTP errors are only logged. Follow-up handlers run through
 * launchInSubMachineScope rather than inline.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.memento.common.components.DropboxRemoteStorageController
import com.evrinor.memento.common.components.GoogleRemoteStorageController
import com.evrinor.memento.common.components.OneDriveRemoteStorageController
import com.evrinor.memento.common.components.StorageController
import com.evrinor.memento.common.components.TokenErrorResponse
import com.evrinor.memento.common.components.dropbox.error.DropboxErrorResponse
import com.evrinor.memento.common.components.google.error.GoogleErrorResponse
import com.evrinor.memento.common.components.microsoft.error.MicrosoftErrorResponse
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

suspend fun UserFileStorageSubMachine.refreshStorageToken(
    storageController: StorageController,
    isTokenShareable: Boolean,
    action: ManageStorageAction,
    tokenToRefresh: AuthorizationAndRefreshToken,
) {
    val token = try {
        // The three branches differ only in provider type, and isTokenShareable selects the OAuth
        // parameters. The refresh sends the refresh token from the provider's current record for
        // storageId, not tokenToRefresh. A missing record token or configuration throws
        // NullPointerException through !!, and an unknown controller throws RuntimeException; both
        // land in the catch below.
        when (storageController) {
            is GoogleRemoteStorageController -> {
                SupportedStorageProviderType.GOOGLE_GDRIVE.let { providerType ->
                    oAuth2Client.refreshToken(
                        remoteStorageProvider.getCurrentRecordForStorageController(storageController.storageId).authorizationAndRefreshToken!!,
                        providerType.oauth2Configuration!!,
                        providerType.oauth2Parameters!!.invoke(isTokenShareable),
                    )
                }
            }

            is OneDriveRemoteStorageController -> {
                SupportedStorageProviderType.MICROSOFT_ONEDRIVE.let { providerType ->
                    oAuth2Client.refreshToken(
                        remoteStorageProvider.getCurrentRecordForStorageController(storageController.storageId).authorizationAndRefreshToken!!,
                        providerType.oauth2Configuration!!,
                        providerType.oauth2Parameters!!.invoke(isTokenShareable),
                    )
                }
            }

            is DropboxRemoteStorageController -> {
                SupportedStorageProviderType.DROPBOX.let { providerType ->
                    oAuth2Client.refreshToken(
                        remoteStorageProvider.getCurrentRecordForStorageController(storageController.storageId).authorizationAndRefreshToken!!,
                        providerType.oauth2Configuration!!,
                        providerType.oauth2Parameters!!.invoke(isTokenShareable),
                    )
                }
            }

            else -> throw RuntimeException("Unsupported controller? $storageController")
        }

    } catch (exception: Exception) {
        logger.debug("Exception when refreshing token $exception")
        // Ktor raises ClientRequestException for 4xx responses. Anything else, such as the
        // NullPointerException above, is mapped by the platform handler and reported as a refresh
        // failure.
        if (exception !is ClientRequestException) {
            /**
             * We got some networking issue
             */
            val networkHandledExceptiopn = PlatformKtorExceptionHandler.handleClientException(exception)
            launchInSubMachineScope {
                handleTokenRefreshFailure(networkHandledExceptiopn, exception, tokenToRefresh, action)
            }
            // Returning here skips the credential update and the removal from tokensUnderRefresh
            // below.
            return
        } else {
            exception.printStackTrace()
        }
        /**
         * Only on BadRequest or Unauthorized is the token considered invalid and the storage removed
         */
        if (exception.response.status == HttpStatusCode.BadRequest ||
            exception.response.status == HttpStatusCode.Unauthorized) {
                // The error body is decoded with each provider's own response shape. If decoding
                // fails, the raw text is logged and ParsingFailedTokenError is used, so a 400 or
                // 401 still leads to storage removal.
                val tokenError: TokenErrorResponse = try {
                    when (storageController) {
                        is GoogleRemoteStorageController -> {
                            exception.response.body<GoogleErrorResponse>()
                        }

                        is OneDriveRemoteStorageController -> {
                            exception.response.body<MicrosoftErrorResponse>()
                        }

                        is DropboxRemoteStorageController -> {
                            exception.response.body<DropboxErrorResponse>()
                        }

                        else -> throw RuntimeException("Unsupported controller? $storageController")
                    }
                } catch (parsingException: Exception) {
                    val text = exception.response.bodyAsText()
                    logger.error("Couldn't parse error response! $text")
                    parsingException.printStackTrace()
                    logger.error("Proceeding with remote storage removal")
                    ParsingFailedTokenError()
                }

                logger.info("Token error: ${tokenError.errorText()}")
                logger.debug("Refreshing oauth token failed, removing remote storage")
                launchInSubMachineScope {
                    reportTokenRefreshFailed(action)
                }
        } else {
            // For other 4xx codes, such as 403, nothing is launched, so neither failure handler
            // runs and waiting actions are not retried.
            logger.error("We got a client request exception but not one that we are certain the token is invalid")
            logger.error("So we are not removing the token")
        }
        return
    }
    // The cast requires action to be a RequestOAuthTokenRefresh; any other action type throws
    // ClassCastException after a successful refresh.
    remoteStorageProvider.updateStorageControllerCredentials((action as RequestOAuthTokenRefresh).storageId, token)
    tokensUnderRefresh.remove(tokenToRefresh)
    // Retrying starts only after the new credentials are stored and the token is no longer marked
    // as under refresh.
    launchInSubMachineScope {
        retryWaitingActions(action)
    }
}
