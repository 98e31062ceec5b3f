package com.evrinor.memento.client.common.usecase.user

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.memento.common.usecase.user.EncryptedMementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCaseException
import io.ktor.client.plugins.ServerResponseException

internal class ClientMementoUserSyncUseCaseEncryptedSyncMapper {
    // Always throws, converting the failure into a use case exception where possible
    suspend operator fun invoke(exception: Exception): EncryptedMementoUserSyncState {
        // Matching uses the converted e, but a failure that matches none of these cases is
        // rethrown as the original exception, not as e.
        val e = PlatformKtorExceptionHandler.handleClientException(exception)
        when {
            e is MementoUserSyncUseCaseException -> throw e.toUseCaseUnionException()
            e is CommonServerException -> throw e.toUseCaseUnionException()
            e is CommonClientException.NetworkException -> throw e.toUseCaseUnionException()
            // The text comes from exception.message, so it reads "Server returned 500: " followed
            // by the original exception's message.
            e is ServerResponseException -> throw CommonServerException.GeneralServerException("Server returned 500: ${exception.message}").toUseCaseUnionException()
            else -> throw exception
        }
    }
}
