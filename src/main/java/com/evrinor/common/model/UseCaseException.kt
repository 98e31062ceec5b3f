/*
 * Serializable base for use-case errors; its message is left out of serialization, defaults to
 * empty, and toUseCaseUnionException wraps it.
 */
package com.evrinor.common.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
open class UseCaseException(
    @Transient
    override val message: String = ""
) : Exception(message) {
    fun toUseCaseUnionException(): UseCaseUnionException {
        return UseCaseUnionException(useCaseException = this)
    }
}
