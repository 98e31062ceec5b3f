/*
 * Translates exceptions thrown during Ktor HTTP client calls into the common exception types and
 * returns the result rather than throwing it. Connection, timeout, DNS, TLS handshake and
 * end-of-stream failures become a NetworkException that keeps the original as its cause. If the
 * exception has no message, the localized network hint is used instead. Exceptions it does not
 * recognise are returned unchanged.
 */
package com.evrinor.common.util

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException

object PlatformKtorExceptionHandler {
    fun handleClientException(exception: Exception): Exception {
        // Branch order matters: `when` takes the first match, and several listed types are
        // IOException subclasses, so only the remaining I/O errors reach the generic IOException
        // branch.
        return when (exception) {
            is ConnectTimeoutException,
            is ConnectException,
            is UnresolvedAddressException,
            is SocketException,
            is HttpRequestTimeoutException,
            is SocketTimeoutException,
            is java.net.UnknownHostException,
            is javax.net.ssl.SSLHandshakeException,
            is java.net.HttpRetryException,
            is java.io.EOFException -> CommonClientException.NetworkException(
                exception.message ?: EvriNorStrings.commonExceptionStrings.checkNetwork,
                exception
            )

            is IOException -> {
                retryLogger.debug("IOException in handle client exception")
                CommonClientException.NetworkException("IOException: ${exception.message ?: EvriNorStrings.commonExceptionStrings.checkNetwork}")
            }

            is ClientRequestException -> {
                // A 429 response becomes the shared ServerThrottling object, and other client
                // errors pass through.
                if (exception.response.status == HttpStatusCode.TooManyRequests) {
                    CommonServerException.ServerThrottling
                } else {
                    exception
                }
            }

            else -> {
                exception
            }
        }
    }
}
