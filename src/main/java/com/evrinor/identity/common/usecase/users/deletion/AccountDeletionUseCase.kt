/*
 * Pairs a client deletion call that takes no arguments with a server call that receives the
 * EvriNorUserId of the account to delete.
 */
package com.evrinor.identity.common.usecase.users.deletion

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.user.EvriNorUserId
import kotlinx.serialization.Serializable

object AccountDeletionUseCase: UseCase {

    /**
     * Sealed and serializable; UserIdMismatch, its one subclass here, keeps the default empty
     * message.
     */
    @Serializable
    sealed class AccountDeletionUseCaseClientException(override val message: String = ""): UseCaseException(
        message)

    @Serializable
    class UserIdMismatch: AccountDeletionUseCaseClientException()

    interface AccountDeletionUseCaseClient: ClientUseCase {
        suspend fun deleteAccount()
    }

    interface AccountDeletionUseCaseServer: ServerUseCase {
        fun deleteAccount(userId: EvriNorUserId)
    }
}
