/*
 * Decides, for registerNew, whether a failed attempt is retried. The exception is first normalised
 * by PlatformKtorExceptionHandler, and only network exceptions and the server's not-ready and
 * throttling states return true. Use-case exceptions, other server exceptions and Ktor client or
 * server response exceptions return false. Serialization problems and any unrecognised type are
 * thrown instead of answered.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryLogger
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException

import kotlinx.serialization.SerializationException

internal class RegisterNewRetryFilter {

    suspend operator fun invoke(exception: Exception) : Boolean {
        val filteredException = PlatformKtorExceptionHandler.handleClientException(exception)
        when(filteredException) {
            is PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException -> {
                return false
            }
            is CommonServerException -> {
                // Only these two server states count as transient: for example, ServerNotReadyYet
                // gives true, while a GeneralServerException gives false.
                return when(filteredException) {
                    is CommonServerException.ServerNotReadyYet -> true
                    is CommonServerException.ServerThrottling -> true
                    else -> false
                }
            }
            is CommonClientException.NetworkException -> {
                // The log shows the original exception, not the normalised one.
                retryLogger.debug("Network exception $exception")
                return true
            }
            is ClientRequestException -> {
                return false
            }
            else -> {
                when(filteredException) {
                    is VersionedSerializationException.UnsupportedVersionException -> {
                        // An unsupported version and a plain serialization error end the same way,
                        // as an EvriNorSerializationException with no cause attached.
                        throw EvriNorSerializationException()
                    }
                    is SerializationException -> {
                        throw EvriNorSerializationException()
                    }
                    is ServerResponseException -> {
                        return false
                    }
                    else -> {
                        // The message names the use-case exception class, with "[No reflection]"
                        // as the default, and keeps the normalised exception as the cause.
                        throw UnhandledClientException("${PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException::class.simpleClassNameOrDefault("[No reflection]")}  exception helper unhandled exception: $exception", filteredException)
                    }

                }
            }
        }
    }
}
