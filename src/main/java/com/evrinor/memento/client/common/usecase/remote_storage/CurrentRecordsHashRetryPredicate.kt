/*
 * Decides whether a failed remote call is retried: true means retry, false means give up, and some
 * failures throw instead. Every decision is made on the result of
 * PlatformKtorExceptionHandler.handleClientException, not on the raw exception. Only
 * ServerNotReadyYet, ServerThrottling and network exceptions lead to a retry. Credential
 * exceptions, other server exceptions, ClientRequestException and ServerResponseException end
 * retrying.
 */
package com.evrinor.memento.client.common.usecase.remote_storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.common.util.retryLogger
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCaseException
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException

import kotlinx.serialization.SerializationException

/**
 * For example, a throttling response converted to ServerThrottling returns true and the call is
 * tried again, while a converted credentials exception returns false.
 */
internal suspend fun currentRecordsHashRetryPredicate(exception: Exception): Boolean {
  return when (val networkHandledException = PlatformKtorExceptionHandler.handleClientException(exception)) {
    is ManageRemoteStorageCredentialsUseCaseException -> false
    is CommonServerException -> {
      when (networkHandledException) {
        is CommonServerException.ServerNotReadyYet,
        is CommonServerException.ServerThrottling -> {
          true
        }
        else -> {
          false
        }
      }
    }

    is CommonClientException.NetworkException -> {
      // The original exception is logged at debug level, which keeps a record of each network
      // failure that causes a retry.
      retryLogger.debug("Network exception $exception")
      true
    }

    is ClientRequestException -> false
    else -> {
      // Serialization failures throw EvriNorSerializationException instead of returning, so a
      // payload that cannot be decoded is never retried.
      when (networkHandledException) {
        is VersionedSerializationException.UnsupportedVersionException -> {
          throw EvriNorSerializationException()
        }

        is SerializationException -> {
          throw EvriNorSerializationException()
        }

        else -> {
          when (networkHandledException) {
            is ServerResponseException -> false
            else -> {
              // Anything not matched above is thrown as UnhandledClientException, carrying the
              // converted exception and a message that includes the original one.
              throw UnhandledClientException(
                "${simpleClassNameOrDefault(
                  ManageRemoteStorageCredentialsUseCaseException::class,
                  "[No reflection]"
                )}  exception helper unhandled exception: $exception",
                networkHandledException
              )
            }
          }
        }
      }
    }
  }
}
