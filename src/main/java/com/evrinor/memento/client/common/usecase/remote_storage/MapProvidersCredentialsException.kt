/*
 * Serves as the final exception handler for retrieveRemoteStorageProviders. It converts the
 * remaining failure through PlatformKtorExceptionHandler into a union exception, so despite its
 * return type it always throws.
 */
package com.evrinor.memento.client.common.usecase.remote_storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCaseException
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import io.ktor.client.plugins.ServerResponseException

// Converts a failure while fetching provider credentials into the matching use case exception,
// rethrowing the original exception when no conversion applies.
suspend fun mapProvidersCredentialsException(exception: Exception): Map<String,RemoteStorageProviderRecord> {
    // The handler's result decides the case, and ServerResponseException becomes a
    // GeneralServerException that carries the original message.
    when (val maybeClientConvertedException = PlatformKtorExceptionHandler.handleClientException(exception)) {
        is ManageRemoteStorageCredentialsUseCaseException -> throw maybeClientConvertedException.toUseCaseUnionException()
        is CommonServerException -> throw maybeClientConvertedException.toUseCaseUnionException()
        is CommonClientException.NetworkException -> throw maybeClientConvertedException.toUseCaseUnionException()
        is ServerResponseException -> throw CommonServerException.GeneralServerException("Server returned 500: ${exception.message}").toUseCaseUnionException()
    }
    // When none of the cases match, the original exception is rethrown unchanged.
    throw exception
}
