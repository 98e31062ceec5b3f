/*
 * Models server errors as a closed, serializable set of exception types, any of which can be
 * wrapped into a UseCaseUnionException.
 */
package com.evrinor.common.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class CommonServerException(@SerialName("commonServerExceptionMessage") override val message: String = ""): Exception(message) {

    @Serializable
    data class InvalidRequestException(@Transient override val message: String = ""): CommonServerException(message)

    @Serializable
    data class AuthorizationException(@Transient override val message: String = ""): CommonServerException(message)

    @Serializable
    data class GeneralServerException(@Transient override val message: String = ""): CommonServerException(message)

    @Serializable
    data class ServerNotReadyYet(@Transient override val message: String = ""): CommonServerException(message)

    @Serializable
    data class DeviceRemovedBannedOrNeverExisted(@Transient override val message: String = ""): CommonServerException(message)

    @Serializable
    data class DeviceValidationFailed(@Transient override val message: String = ""): CommonServerException(message)

    /**
     * A singleton, so every throttling error shares one instance and one fixed text.
     */
    object ServerThrottling : CommonServerException("Server is rate limiting requests")

    /**
     * Stores this exception, subtype intact, in the commonServerException field.
     */
    fun toUseCaseUnionException(): UseCaseUnionException {
        return UseCaseUnionException(commonServerException = this)
    }
}
