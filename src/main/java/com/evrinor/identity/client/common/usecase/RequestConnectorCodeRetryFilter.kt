/*
 * Answers whether requestConnectorCode should try again after an exception, judged on the form
 * PlatformKtorExceptionHandler normalises it to. True comes back only for a network exception or a
 * server that is not ready yet or throttling. False comes back for use-case exceptions, other
 * server exceptions and Ktor client or server response exceptions. Version and serialization
 * errors, and every unrecognised type, are thrown from the filter itself.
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

internal class RequestConnectorCodeRetryFilter {

    suspend operator fun invoke(exception: Exception) : Boolean {
        val filteredException = PlatformKtorExceptionHandler.handleClientException(exception)
        when(filteredException) {
            is PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException -> {
                return false
            }
            is CommonServerException -> {
                // The two transient server states give true; for example, ServerThrottling retries
                // while any other server exception stops.
                return when(filteredException) {
                    is CommonServerException.ServerNotReadyYet -> true
                    is CommonServerException.ServerThrottling -> true
                    else -> false
                }
            }
            is CommonClientException.NetworkException -> {
                // The original exception is logged, not the normalised one tested in the when.
                retryLogger.debug("Network exception $exception")
                return true
            }
            is ClientRequestException -> {
                return false
            }
            else -> {
                when(filteredException) {
                    is VersionedSerializationException.UnsupportedVersionException -> {
                        // Both version and serialization errors surface as the same
                        // EvriNorSerializationException, which carries no cause.
                        throw EvriNorSerializationException()
                    }
                    is SerializationException -> {
                        throw EvriNorSerializationException()
                    }
                    is ServerResponseException -> {
                        return false
                    }
                    else -> {
                        // The unrecognised exception is kept as the cause, and the message names
                        // the use-case exception class, falling back to "[No reflection]".
                        throw UnhandledClientException("${PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseException::class.simpleClassNameOrDefault("[No reflection]")}  exception helper unhandled exception: $exception", filteredException)
                    }

                }
            }
        }
    }
}
