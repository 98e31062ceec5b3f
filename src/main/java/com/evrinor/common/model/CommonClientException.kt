/*
 * Sealed family of client-side errors, each with a message; toUseCaseUnionException wraps either
 * variant in the client slot of a UseCaseUnionException.
 */
package com.evrinor.common.model

sealed class CommonClientException (override val message: String) : ClientException(message) {
    data class NetworkException(
        override val message: String,
        val originalException: kotlin.Exception? = null,
    ) :
        CommonClientException(message)

    data class CoroutineCancelledException(override val message: String) : CommonClientException(message)

    fun toUseCaseUnionException(): UseCaseUnionException {
        return UseCaseUnionException(commonClientException = this)
    }
}
