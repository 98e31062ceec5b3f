/*
 * Wraps exactly one of three exception kinds, so callers can pass a single exception type and
 * branch later on which kind it holds. The init block enforces the one-of rule at construction.
 * handleException dispatches to a handler for each kind, and exception and message expose
 * whichever instance is set.
 */
package com.evrinor.common.model

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory

class UseCaseUnionException(
    val useCaseException: UseCaseException? = null,
    val commonClientException: CommonClientException? = null,
    val commonServerException: CommonServerException? = null,
) : Exception() {
    private fun Boolean.toIntValue(): Int {
        return if (this) {
            1
        } else {
            0
        }
    }

    /**
     * Counts the set fields as 0 or 1 each, and construction fails with RuntimeException unless
     * the sum is exactly 1; passing both useCaseException and commonServerException gives 2.
     */
    init {
        val sumOfNonNullExceptions = (useCaseException != null).toIntValue() +
                (commonClientException != null).toIntValue() +
                (commonServerException != null).toIntValue()
        if (sumOfNonNullExceptions == 0) {
            throw RuntimeException("All exceptions are null")
        } else if (sumOfNonNullExceptions > 1) {
            throw RuntimeException("More than one exception is NOT null!")
        } else {
            //Everything ok!
        }
    }

    /**
     * Each handler defaults to rethrowing, so callers supply only the kinds they handle. The cast
     * uses the reified type, so a use-case exception of another subclass throws ClassCastException
     * instead of reaching the handler.
     */
    inline fun <reified UseCaseExceptionType : UseCaseException, T : Any?> handleException(
        useCaseHandler: ((UseCaseExceptionType) -> T) = {
            throw it
        },
        commonClientHandler: ((CommonClientException) -> T) = {
            throw it
        },
        commonServerHandler: ((CommonServerException) -> T) = {
            throw it
        },
    ): T {
        return if (useCaseException != null) {
            useCaseHandler(useCaseException as UseCaseExceptionType)
        } else if (commonClientException != null) {
            commonClientHandler(commonClientException)
        } else if (commonServerException != null) {
            commonServerHandler(commonServerException)
        } else {
            throw RuntimeException("Unexpected!")
        }
    }

    /**
     * Returns the single set field; init guarantees one exists, so the final branch is not reached
     * on a constructed instance.
     */
    val exception: Exception
        get() {
            return if (useCaseException != null) {
                useCaseException
            } else if (commonClientException != null) {
                commonClientException
            } else if (commonServerException != null) {
                commonServerException
            } else {
                throw RuntimeException("This should be unreachable")
            }
        }

    override val message: String?
        get() = exception.message


    companion object {
        val logger: Logger = LoggerFactory.createLogger("UseCaseUnionException")
    }
}
