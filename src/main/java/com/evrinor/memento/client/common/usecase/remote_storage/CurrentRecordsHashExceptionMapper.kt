/*
 * Converts a failed remote call's exception into the one thrown to the caller. The raw exception
 * first goes through PlatformKtorExceptionHandler.handleClientException, and the branch is chosen
 * from that converted result. Credential, server and network exceptions are wrapped via
 * toUseCaseUnionException. Any other exception is rethrown unchanged.
 */
package com.evrinor.memento.client.common.usecase.remote_storage

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.util.PlatformKtorExceptionHandler
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCaseException

import io.ktor.client.plugins.ServerResponseException

/**
 * Returns Nothing because every path throws, so a call site can make it the last step of a catch
 * block.
 */
internal suspend fun currentRecordsHashExceptionMapper(exception: Exception): Nothing {
  val maybeClientConvertedException =
    PlatformKtorExceptionHandler.handleClientException(exception)

  // The branch order matters: the specific converted kinds are matched first, and only the
  // leftovers reach the nested check for ServerResponseException.
  throw when (maybeClientConvertedException) {
    is ManageRemoteStorageCredentialsUseCaseException -> (maybeClientConvertedException as UseCaseException).toUseCaseUnionException()
    is CommonServerException -> maybeClientConvertedException.toUseCaseUnionException()
    is CommonClientException.NetworkException -> maybeClientConvertedException.toUseCaseUnionException()
    /**
     * Specific client-side exceptions were already analyzed, continue with remaining and more
     * general ones.
     */
    else -> {
      when (maybeClientConvertedException) {
        is ServerResponseException -> {
          // The message text comes from the original exception, not from the converted one.
          CommonServerException.GeneralServerException(
            "Server returned 500: ${exception.message}"
          ).toUseCaseUnionException()
        }

        /**
         * Anything else is rethrown unchanged
         */
        else -> exception
      }

    }
  }
}
