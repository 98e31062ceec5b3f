package com.evrinor.memento.common.usecase.user

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.general.TransmittableHash
import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.serialization.Serializable

/**
 * The general sync state of a memento user, which the memento server keeps encrypted for the
 * user's devices.
 */
object MementoUserSyncUseCase : UseCase {

    interface MementoUserSyncUseCaseClient : ClientUseCase {
        /**
         * The decrypted sync state and the hash of the stored (encrypted) state.
         */
        suspend fun getGeneralSyncState(): Pair<MementoUserSyncState, TransmittableHash>

        /**
         * Stores the sync state on the server, encrypted with the user's sync key.
         */
        suspend fun updateSyncState(syncState: MementoUserSyncState)
    }

    @Serializable
    class MementoUserDoesntExistException
        : MementoUserSyncUseCaseException(MementoStrings.mementoCreateUserExceptionStrings.userDoesntExist)

    /**
     * The user exists but no device has stored a sync state yet.
     */
    @Serializable
    class MementoUserNoSyncState
        : MementoUserSyncUseCaseException(MementoStrings.mementoCreateUserExceptionStrings.noSyncState)
}
