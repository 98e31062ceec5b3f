/*
 * Runs a suspending block repeatedly until it succeeds, an exception is judged not retryable, or
 * the attempt budget runs out, waiting between attempts according to a RetryStrategy. retryBlock
 * owns the loop, and defaultRetryBlock supplies it with a retry predicate and a final handler.
 * Both of those first pass the exception through
 * PlatformKtorExceptionHandler.handleClientException. exceptionHelperFilter repeats that
 * classification as a plain Boolean check. exceptionHelperHandler repeats the final conversion but
 * returns the exception instead of throwing it.
 */
package com.evrinor.common.util

import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UnhandledClientException
import com.evrinor.common.model.UseCaseException
import com.evrinor.kotlin.bignum.integer.toBigInteger
import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.simpleClassNameOrDefault
import com.evrinor.utils.versioning.VersionedSerializationException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException

/**
 * Kept public because the public inline functions below reference it, and their bodies are
 * expanded into callers' code.
 */
val retryLogger: Logger = LoggerFactory.createLogger("RetryBlockLogger")

/**
 * Reified type parameters require inline. The lambdas are noinline because they are passed on to
 * retryBlock as values rather than called in place. ExceptionType is used only for its class name
 * in the unhandled-exception message.
 */
suspend inline fun <reified ReturnType : Any, reified ExceptionType: UseCaseException> defaultRetryBlock(
    noinline shouldRetryOnException: suspend (Exception) -> Boolean = { it ->
        when (val networkHandledException = PlatformKtorExceptionHandler.handleClientException(it)) {
            is UseCaseException -> {
                // Already a domain exception, so repeating the call is not expected to change the
                // outcome.
                false
            }

            is CommonServerException -> {
                // Only a server that is not ready yet or is throttling is treated as transient.
                when (networkHandledException) {
                    is CommonServerException.ServerNotReadyYet -> true
                    is CommonServerException.ServerThrottling -> true
                    else -> false
                }
            }

            is CommonClientException.NetworkException -> {
                retryLogger.debug("Network exception $it")
                true
            }

            is ClientRequestException -> false
            is VersionedSerializationException.UnsupportedVersionException -> throw EvriNorSerializationException()
            is SerializationException -> throw EvriNorSerializationException()
            is ServerResponseException -> false
            else -> {
                // Any unmatched type ends the retry loop with an exception that names
                // ExceptionType and wraps the converted exception.
                throw UnhandledClientException(
                    "${ExceptionType::class.simpleClassNameOrDefault("[No reflection]")}  exception helper unhandled exception: $it",
                    networkHandledException
                )
            }
        }
    },
    noinline finalExceptionBlock: suspend (Exception) -> ReturnType = {
        when (val maybeClientConvertedException = PlatformKtorExceptionHandler.handleClientException(it)) {
            is UseCaseException -> throw maybeClientConvertedException.toUseCaseUnionException()
            is CommonServerException -> throw maybeClientConvertedException.toUseCaseUnionException()
            is CommonClientException.NetworkException -> throw maybeClientConvertedException.toUseCaseUnionException()
            is ServerResponseException -> throw CommonServerException.GeneralServerException("Server returned 500: ${it.message}")
                .toUseCaseUnionException()

            else -> throw it // We have no idea what we got here, bubble up original exception
        }
    },
    retryStrategy: RetryStrategy = RetryStrategy.BACKOFF,
    requestedRetryCount: Int = 5,
    noinline executionBlock: suspend () -> ReturnType?
): ReturnType? {
    // Every branch of the default final block throws, so with the defaults a value comes back only
    // from a successful attempt.
    return retryBlock(executionBlock, shouldRetryOnException, finalExceptionBlock, retryStrategy, requestedRetryCount)
}


suspend fun <ReturnType : Any> retryBlock(
    executionBlock: suspend () -> ReturnType?,
    shouldRetryOnException: suspend (Exception) -> Boolean,
    finalExceptionBlock: suspend (Exception) -> ReturnType = { throw it },
    retryStrategy: RetryStrategy = RetryStrategy.BACKOFF,
    requestedRetryCount: Int = 5
): ReturnType? {
    // Zero or negative counts are rejected before any attempt runs.
    if (requestedRetryCount <= 0) {
        throw RuntimeException("Invalid retry count $requestedRetryCount")
    }
    // Delay applied before the next attempt, chosen by the retry strategy
    val retryLambda: suspend (Int) -> Unit =
        when (retryStrategy) {
            RetryStrategy.SIMPLE -> { _ ->
                delay(1000)
            }

            // Waits one second per failed attempt so far: after attempt 0 the wait is 0 ms, and
            // after attempt 2 it is 2000 ms.
            RetryStrategy.BACKOFF -> { retryCount ->
                delay(1000L * retryCount)
            }

            // Doubles each time: retryCount 0 waits 1000 ms, and retryCount 3 waits 8000 ms.
            RetryStrategy.EXPONENTIAL_BACKOFF -> { retryCount ->
                delay(1000L * 2.toBigInteger().pow(retryCount).longValue(true))
            }

            // Picks a number from 0 to 299 and multiplies it by 100, giving a wait of 0 to 29,900
            // ms in 100 ms steps.
            RetryStrategy.RANDOM -> { _ ->
                delay(100 * Random.nextInt(0, 300).toLong())
            }
        }
    var retryCount = 0
    val exceptionList = ArrayList<Exception>()
    // The bound is inclusive, so a requestedRetryCount of 5 allows attempts 0 through 5, six calls
    // in all.
    while (retryCount <= requestedRetryCount) {
        val currentException = try {
            retryLogger.debug("Attempt $retryCount")
            // A successful call returns straight out of the function even when its value is null,
            // so the code after the loop runs only after a failure.
            return executionBlock()
        } catch (maybeException: Exception) {
            maybeException
        }
        retryLogger.debug("Retry util caught exception ${currentException.message}")
        retryLogger.debug(currentException.stackTraceToString())
        exceptionList.add(currentException)
        // If the predicate itself throws, that exception leaves retryBlock directly and
        // finalExceptionBlock is not called.
        if (shouldRetryOnException(currentException)) {
            // The delay runs before the counter moves, so the strategy receives the index of the
            // attempt that just failed.
            retryLambda(retryCount)
            retryCount++
        } else {
            break
        }
    }
    // Reaching this point means at least one attempt failed. Only the last exception is handed on,
    // and earlier ones stay in the list.
    return if (exceptionList.isNotEmpty()) {
        retryLogger.debug("Retry util failed ${exceptionList.last()}")
        finalExceptionBlock(exceptionList.last())
    } else {
        retryLogger.debug("Exception list is empty, this shouldn't happen")
        throw RuntimeException("Exception list is empty!")
    }
}

inline fun <reified UseCaseExceptionType : UseCaseException> exceptionHelperFilter(
    exception: Exception,
    additionalHandling: (UseCaseExceptionType) -> Boolean = { _ -> true }
): Boolean {
    // Uses the same classification as the default retry predicate of defaultRetryBlock, but as a
    // non-suspending check that callers can use on their own.
    return when (val networkHandledException = PlatformKtorExceptionHandler.handleClientException(exception)) {
        is UseCaseException -> {
            false
        }

        is CommonServerException -> {
            when (networkHandledException) {
                is CommonServerException.ServerNotReadyYet -> true
                is CommonServerException.ServerThrottling -> true
                else -> false
            }
        }

        is CommonClientException.NetworkException -> {
            retryLogger.debug("Network exception $exception")
            true
        }

        is ClientRequestException -> false
        is VersionedSerializationException.UnsupportedVersionException -> throw EvriNorSerializationException()
        is SerializationException -> throw EvriNorSerializationException()
        is ServerResponseException -> false
        else -> {
            throw UnhandledClientException(
                "${UseCaseExceptionType::class.simpleClassNameOrDefault("[No reflection]")}  exception helper unhandled exception: $exception",
                networkHandledException
            )
        }
    }
}

inline fun <reified UseCaseExceptionType : UseCaseException> exceptionHelperHandler(
    exception: Exception,
    noinline commonServerHandling: ((CommonServerException) -> Unit)? = null,
    noinline ioExceptionHandling: ((IOException) -> Unit)? = null,
    noinline useCaseHandling: ((UseCaseExceptionType) -> Unit)? = null
): Exception {
    // Mirrors the default final block of defaultRetryBlock but returns the converted exception,
    // leaving the caller to throw it. For example, a ServerResponseException becomes a
    // GeneralServerException union exception.
    return when (val maybeClientConvertedException = PlatformKtorExceptionHandler.handleClientException(exception)) {
        is UseCaseException -> maybeClientConvertedException.toUseCaseUnionException()
        is CommonServerException -> maybeClientConvertedException.toUseCaseUnionException()
        is CommonClientException.NetworkException -> maybeClientConvertedException.toUseCaseUnionException()
        is ServerResponseException -> CommonServerException.GeneralServerException("Server returned 500: ${exception.message}")
            .toUseCaseUnionException()

        else -> exception // We have no idea what we got here, bubble up original exception
    }
}
