/*
 * Builds the exception thrown when a requestConnectorCode call finally fails. After normalisation
 * by PlatformKtorExceptionHandler, use-case, server and network exceptions become their union
 * form, and a Ktor ServerResponseException becomes a GeneralServerException first. Any other type
 * is thrown unchanged as the exception originally received.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase

import io.ktor.client.plugins.ServerResponseException

internal class RequestConnectorCodeExceptionMapper {
    suspend operator fun invoke(exception: Exception): Nothing {
        val passwordlessRegistrationUseCaseException = PlatformKtorExceptionHandler.handleClientException(exception)
        throw when(passwordlessRegistrationUseCaseException) {
            is PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException -> passwordlessRegistrationUseCaseException.toUseCaseUnionException()
            is CommonServerException -> passwordlessRegistrationUseCaseException.toUseCaseUnionException()
            is CommonClientException.NetworkException -> passwordlessRegistrationUseCaseException.toUseCaseUnionException()
            is ServerResponseException -> {
                // The original exception supplies the message here, not the normalised value
                // tested in the when.
                CommonServerException.GeneralServerException("Server returned 500: ${exception.message}").toUseCaseUnionException()
            }
            else -> exception
        }
    }
}
