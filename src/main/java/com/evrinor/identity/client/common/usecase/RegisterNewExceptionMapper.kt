/*
 * Turns the exception that ends a registerNew call into the one that is thrown. It normalises the
 * exception with PlatformKtorExceptionHandler and converts use-case, server and network exceptions
 * to their union form. A Ktor ServerResponseException is first wrapped as a
 * GeneralServerException, and anything else is rethrown as the original, un-normalised exception.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase

import io.ktor.client.plugins.ServerResponseException

internal class RegisterNewExceptionMapper {
    suspend operator fun invoke(exception: Exception): Nothing {
        val passwordlessRegistrationUseCaseException = PlatformKtorExceptionHandler.handleClientException(exception)
        throw when(passwordlessRegistrationUseCaseException) {
            is PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException -> passwordlessRegistrationUseCaseException.toUseCaseUnionException()
            is CommonServerException -> passwordlessRegistrationUseCaseException.toUseCaseUnionException()
            is CommonClientException.NetworkException -> passwordlessRegistrationUseCaseException.toUseCaseUnionException()
            is ServerResponseException -> {
                // The message text comes from the original exception rather than from the
                // normalised one.
                CommonServerException.GeneralServerException("Server returned 500: ${exception.message}").toUseCaseUnionException()
            }
            else -> exception
        }
    }
}
