/*
 * Defines the email lookup: the client asks without arguments, the server answers for a given
 * EvriNorUserId, and both return the email as a bare String.
 */
package com.evrinor.identity.common.usecase.users.info

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.serialization.Serializable

object GetUserEmailUseCase: UseCase {

    /**
     * Serializable Transmittable wrapper holding an email address as a single String field.
     */
    @Serializable
    data class UserEmail(val email: String): Transmittable

    @Serializable
    sealed class GetUserEmailUseCaseException(override val message: String = ""): UseCaseException(message)

    /**
     * The one subclass declared here, built with the default empty message.
     */
    @Serializable
    class UserIdMismatch: GetUserEmailUseCaseException()


    interface GetUserEmailUseCaseUseCaseClient: ClientUseCase {
        suspend fun getUserEmail(): String
    }

    interface GetUserEmailUseCaseServer: ServerUseCase {
        fun getUserEmail(userId: EvriNorUserId): String
    }
}
