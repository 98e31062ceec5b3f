/*
 * Decides whether a failed encrypted-sync call should be retried. The raised exception first goes
 * through PlatformKtorExceptionHandler.handleClientException, and the branches below test the
 * converted result. Network failures and the two transient server states answer true. Use case
 * exceptions, other server exceptions and HTTP request or response errors answer false.
 * Serialization failures and anything not recognised are thrown instead of being answered.
 */
package com.evrinor.memento.client.common.usecase.user

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryLogger
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCaseException
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import kotlinx.serialization.SerializationException

internal class ClientMementoUserSyncUseCaseEncryptedSyncFilter {
    // Returns true when the failed call should be retried
    suspend operator fun invoke(exception: Exception): Boolean {
        // Branching uses the converted e, while the debug log and the unhandled-exception message
        // still print the original exception.
        val e = PlatformKtorExceptionHandler.handleClientException(exception)
        when (e) {

            is MementoUserSyncUseCaseException -> {
                return false
            }
            is CommonClientException.NetworkException -> {
                retryLogger.debug("Network exception $exception")
                return true
            }
            is CommonServerException -> {
                // Only not-ready and throttling count as transient; any other server exception,
                // such as a general server error, answers false.
                when (e) {
                    is CommonServerException.ServerNotReadyYet -> return true
                    is CommonServerException.ServerThrottling -> return true
                    else -> return false
                }
            }
            is ClientRequestException -> {
                return false
            }
            else -> {
                // This inner when has no else, so an e that matches none of its cases falls
                // through to the throw below instead of returning.
                when (e) {
                    is VersionedSerializationException.UnsupportedVersionException -> throw EvriNorSerializationException()
                    is SerializationException -> throw EvriNorSerializationException()
                    is ServerResponseException -> return false
                }

                throw UnhandledClientException("${MementoUserSyncUseCaseException::class.simpleClassNameOrDefault("[No reflection]")}" +
                        "  exception helper unhandled exception: $exception", e)
            }

        }

    }
}
